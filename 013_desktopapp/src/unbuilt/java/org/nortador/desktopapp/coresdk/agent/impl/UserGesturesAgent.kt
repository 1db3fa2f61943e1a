/*
 * Turns remote-control operations and key presses into desktop gestures. Named intents and actions
 * both go through handleOperation, which locks the screen, opens mission control or takes a
 * screenshot, and reports whether it used the name; if not, the caller falls back to the
 * DesktopAppAgent default. Key events are kept only on key-up and only if the dampener allows
 * them. They are then held for the configured RCU gesture delay and sent either to mission control
 * or, as one AWT key code, to the keyboard service.
 */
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
 * Agent that handles user gestures: screen lock, mission control, screenshots and navigation keys.
 */
class UserGesturesAgent(private val keyboardService: KeyboardService, private val config: StageConfig, private val hostOs: OS) : DesktopAppAgent {
    private val logger = KotlinLogging.logger {}

    /**
     * Built with only SHORTCUT_3 and MISSION_CONTROL plus the stage config; handleKeyEvent asks it
     * before any delay or dispatch.
     */
    private val keyEventDampener: KeyEventDampener = KeyEventDampenerImpl(
        setOf(
            KeyCode.SHORTCUT_3,
            KeyCode.MISSION_CONTROL),
        config)

    override val agentName: String = AgentName
    override var agentVersion: String = "1.2.0"

    companion object {
        private val AgentName = UserGesturesAgent::class.simpleName!!
        fun getAgentName() = AgentName

        /**
         * Intent that locks the screen
         */
        const val lockScreenIntent_1 = "LOCK_SCREEN"

        /**
         * Intent that locks the screen
         */
        const val lockScreenIntent_2 = "FREEZE_SCREEN"

        /**
         * Intent that triggers mission control
         */
        const val missionControlIntent = "MISSION_CONTROL"

        /**
         * Intent that takes a screenshot
         */
        const val takeScreenshotIntent = "TAKE_SCREENSHOT"
    }

    override fun getManagedShortPressKeyCodes() = keyCodesManaged
    /**
     * Both names lead to the same lock branch, since handleOperation tests membership in this
     * list.
     */
    private val lockScreenIntents = listOf(lockScreenIntent_1, lockScreenIntent_2)
    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        // If we can handle the requested operation, return
        if (handleOperation(intent.intent)) return

        // Otherwise, fall back to the default handling
        super.handleIntent(intent, intentContext)
    }

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        // If we can handle the requested operation, return
        if (handleOperation(action.action)) return

        // Otherwise, fall back to the default handling
        super.handleAction(action, actionContext)
    }

    /**
     * Returns true only for the two lock names, the mission control name and the screenshot name;
     * false tells handleIntent and handleAction to call the inherited handler instead.
     */
    private suspend fun handleOperation(operationName: String): Boolean {
        logger.debug { "Received operation: $operationName" }

        return when (operationName) {
            in lockScreenIntents -> {
                // The host OS is checked on each call, so Windows uses the user32 lock and every
                // other OS goes through the keyboard service.
                if (hostOs == OS.Windows) WindowsUser32.lockScreen()
                else keyboardService.lockScreen()

                true
            }
            missionControlIntent -> {
                keyboardService.missionControl()

                true
            }
            takeScreenshotIntent -> {
                keyboardService.takeScreenshot()

                true
            }
            else -> false // This operation cannot be handled by this agent!
        }
    }

    /**
     * Returned by getManagedShortPressKeyCodes; every code here except MISSION_CONTROL also
     * appears in eventToAwt.
     */
    private val keyCodesManaged = setOf(
        KeyCode.UP,
        KeyCode.DOWN,
        KeyCode.LEFT,
        KeyCode.RIGHT,
        KeyCode.ENTER,
        KeyCode.BACK,
        KeyCode.MISSION_CONTROL)

    /**
     * ENTER is sent as Space and BACK as Escape, not as their same-named AWT keys. MISSION_CONTROL
     * is left out because handleKeyEvent handles it in its own branch.
     */
    private val eventToAwt = mapOf(
        KeyCode.UP to AwtKeyEvent.VK_UP,
        KeyCode.DOWN to AwtKeyEvent.VK_DOWN,
        KeyCode.LEFT to AwtKeyEvent.VK_LEFT,
        KeyCode.RIGHT to AwtKeyEvent.VK_RIGHT,
        KeyCode.ENTER to AwtKeyEvent.VK_SPACE,
        KeyCode.BACK to AwtKeyEvent.VK_ESCAPE)

    override suspend fun handleKeyEvent(event: org.nortador.desktopapp.coresdk.rcu.KeyEvent) {

        // This agent only handles KeyEventActions.Up key event actions
        if (event.keyAction != KeyEventAction.Up) return

        // Runs before the delay, so an event the dampener rejects returns at once without waiting.
        if (!keyEventDampener.allow(event.keyCode)) return

        logger.debug { "Processing user gesture related with action: ${event.keyAction} and code ${event.keyCode}"}

        //Apply delay for user gesture processed through RCU
        delay(config.applicationConfig.userGestureDelayWhenRCU)

        // For example, LEFT is sent as processCodes(listOf(VK_LEFT)), while a code that is neither
        // MISSION_CONTROL nor a map key is only logged.
        when (event.keyCode) {
            KeyCode.MISSION_CONTROL -> keyboardService.missionControl()
            in eventToAwt.keys ->
                keyboardService.processCodes(listOf(eventToAwt.getValue(event.keyCode)))
            else -> {
                logger.warn { "Received unexpected key event: ${event.keyCode}" }
            }
        }
    }
}
