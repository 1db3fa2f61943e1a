/*
 * Adapts a shared ExtendedTimersAgent to the desktop agent interface. Intents, actions and the
 * context flow are all passed through to that agent. Any key event stops a ringing timer sound
 * through ExtendedTimersBL. isTimerEvent lets a caller check whether a key is one the timer claims
 * while the sound is playing.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.timers.agent.ExtendedTimersAgent
import org.nortador.timers.domain.ExtendedTimersBL

class DesktopAppExtendedTimersAgent(
    private val extendedTimersAgent: ExtendedTimersAgent,
    private val extendedTimersBL: ExtendedTimersBL,
) : DesktopAppAgent {
    companion object {
        const val AGENT_NAME = "OriginTimer"
        const val AGENT_VERSION = "1.3.2"

        val HANDLED_KEYS_ON_TIMER_RING: Set<KeyCode> =
            setOf(KeyCode.SELECT, KeyCode.OVERLAY, KeyCode.MIC, KeyCode.BACK)
    }

    override val agentName: String = AGENT_NAME

    override var agentVersion: String = AGENT_VERSION

    /**
     * Read lazily on first access from the wrapped agent, and the same flow reference is reused
     * afterwards.
     */
    override val agentContext: StateFlow<JsonObject> by lazy {
        extendedTimersAgent.agentContext
    }

    /**
     * Any key code and any action stop the sound if it is playing, and otherwise the event has no
     * effect.
     */
    override suspend fun handleKeyEvent(event: KeyEvent) {
        if (extendedTimersBL.isPlayingSound()) {
            extendedTimersBL.stopSound()
        }
    }

    override suspend fun handleIntent(
        intent: Intent,
        intentContext: IntentContext,
    ) = extendedTimersAgent.handleIntent(intent, intentContext)

    override suspend fun handleAction(
        action: Action,
        actionContext: ActionContext,
    ) = extendedTimersAgent.handleAction(action, actionContext)

    /**
     * True only when both conditions hold: BACK while ringing gives true, while BACK with no sound
     * playing gives false.
     */
    fun isTimerEvent(finalEvent: KeyEvent): Boolean = HANDLED_KEYS_ON_TIMER_RING.contains(finalEvent.keyCode) && extendedTimersBL.isPlayingSound()

    /**
     * Claims no short-press keys, even the ones listed in HANDLED_KEYS_ON_TIMER_RING.
     */
    override val managedShortPressKeyCodes: Set<KeyCode>
        get() = emptySet()
}
