package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.delay
import mu.KotlinLogging
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEventDampener
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventDampenerImpl
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.KeyboardService
import org.nortador.desktopapp.service.impl.WindowsUser32
import java.awt.event.KeyEvent as AwtKeyEvent

/**
 * [DesktopAppAgent] to handle events related with user interaction. It handles lock screen, mission control
 * and screenshot operations and rcu signals that can be used in a desktop host machine.
 * @property keyboardService will be used to delegate any action that requires keyboard instructions.
 * @property config will contain any configuration that can be used by the agent to use to personalise
 * call requests.
 * @property hostOs operating system of the host machine.
 */
class UserGesturesAgent(
    private val keyboardService: KeyboardService,
    private val config: StageConfig,
    private val hostOs: OS
) : DesktopAppAgent {

    companion object {
        const val takeScreenshotIntent = "TAKE_SCREENSHOT"
        const val missionControlIntent = "MISSION_CONTROL"
        const val lockScreenIntent_1 = "LOCK_SCREEN"
        const val lockScreenIntent_2 = "FREEZE_SCREEN"
        /**
         * simpleName is non-null for a named class, so the assertion holds.
         */
        val AgentName: String = UserGesturesAgent::class.simpleName!!
    }

    private val logger = KotlinLogging.logger {}

    /* Needs to be handled locally so that we can correctly dampen any repetitive key events from RCU. */
    private val keyEventDampener: KeyEventDampener =
        KeyEventDampenerImpl(setOf(KeyCode.SHORTCUT_3, KeyCode.MISSION_CONTROL), config)

    override val agentName: String = AgentName

    override var agentVersion: String = "1.2.0"

    /**
     * Both intent names lead to the same lock action.
     */
    private val lockScreenIntents = listOf(lockScreenIntent_1, lockScreenIntent_2)

    /**
     * Every code listed here needs a branch below; a navigation key not also added to eventToAwt
     * falls through to the warning.
     */
    private val keyCodesManaged: Set<KeyCode> = setOf(
        // Navigation related.
        KeyCode.UP, KeyCode.DOWN, KeyCode.LEFT, KeyCode.RIGHT, KeyCode.ENTER, KeyCode.BACK,
        // User gestures related.
        KeyCode.SHORTCUT_3, KeyCode.MISSION_CONTROL
    )

    override val managedKeyCodes: Set<KeyCode>
        get() = keyCodesManaged

    /* For some of the key events we have mapping that can be used directly to coded sequences when triggering events. */
    private val eventToAwt = mapOf(
        KeyCode.UP to AwtKeyEvent.VK_UP,
        KeyCode.DOWN to AwtKeyEvent.VK_DOWN,
        KeyCode.LEFT to AwtKeyEvent.VK_LEFT,
        KeyCode.RIGHT to AwtKeyEvent.VK_RIGHT,
        KeyCode.ENTER to AwtKeyEvent.VK_ENTER,
        KeyCode.BACK to AwtKeyEvent.VK_ESCAPE
    )

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        if (handleOperation(intent.intent)) return
        super.handleIntent(intent, intentContext)
    }

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        if (handleOperation(action.action)) return
        super.handleAction(action, actionContext)
    }

    /**
     * Returns true when this agent consumed the operation; false lets the caller fall back to the
     * inherited handling.
     */
    private suspend fun handleOperation(operationName: String): Boolean {
        logger.debug { "Received operation: $operationName" }
        when (operationName) {
            in lockScreenIntents -> {
                // On Windows the lock goes through WindowsUser32 instead of the keyboard service;
                // all other hosts use keyboardService.
                if (hostOs == OS.Windows) {
                    WindowsUser32.lockScreen()
                } else {
                    keyboardService.lockScreen()
                }
                return true
            }
            missionControlIntent -> {
                keyboardService.missionControl()
                return true
            }
            takeScreenshotIntent -> {
                keyboardService.takeScreenshot()
                return true
            }
        }
        return false
    }

    /**
     * Only Up events are acted on, so a press with its matching Down produces one action, not two.
     */
    override suspend fun handleKeyEvent(event: KeyEvent) {

        // Let's process only key event Up.
        if (event.keyAction != KeyEventAction.Up) return

        // Make sure that we dampen key events from RCU based on user configurations.
        if (!keyEventDampener.allow(event.keyCode)) return

        logger.debug { "Processing user gesture related with action: ${event.keyAction} and code ${event.keyCode}" }
        // Waits the configured delay after dampening and before acting, so events dropped by the
        // dampener or the Up filter never incur it.
        delay(config.applicationConfig.userGestureDelayWhenRCU)

        when (event.keyCode) {
            KeyCode.SHORTCUT_3 -> {
                // Take screenshot related with shortcut from RCU.
                keyboardService.takeScreenshot()
            }
            KeyCode.MISSION_CONTROL -> {
                // Mission control related with shortcut from RCU.
                keyboardService.missionControl()
            }
            in eventToAwt.keys -> {
                // getValue cannot throw here because this branch only matches codes present in
                // eventToAwt; each key is sent as a single-code sequence.
                keyboardService.processCodes(listOf(eventToAwt.getValue(event.keyCode)))
            }
            else -> logger.warn { "Received unexpected key event: ${event.keyCode}" }
        }
    }
}
