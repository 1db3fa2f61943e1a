/*
 * Turns remote-control key events and named intents or actions into desktop gestures. Intent and
 * action names go through handleOperation, which runs lock screen, mission control or screenshot
 * and otherwise defers to the DesktopAppAgent defaults. Key events first pass a dampener for their
 * direction and then a configured delay. Key-up can only trigger mission control. Key-down may
 * signal hideFlow for BACK and forwards mapped keys to the keyboard service as integer codes.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import mu.KLogger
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
import org.nortador.sharedui.viewmodels.usecases.ObserveHideAnyStickyNotification
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetState

class UserGesturesAgent(
    private val keyboardService: KeyboardService,
    private val config: StageConfig,
    private val hostOs: OS,
    private val observeWidgetState: Lazy<ObserveWidgetState>,
) : DesktopAppAgent, ObserveHideAnyStickyNotification {
    companion object {
        private val AgentName = UserGesturesAgent::class.simpleName!!
        val agentName : String
            get() = AgentName
        /**
         * Both lock names are matched through lockScreenIntents and lead to the same lock call.
         */
        const val lockScreenIntent_1       = "LOCK_SCREEN"
        const val lockScreenIntent_2       = "FREEZE_SCREEN"
        const val missionControlIntent     = "MISSION_CONTROL"
        const val takeScreenshotIntent     = "TAKE_SCREENSHOT"
    }
    private val logger: KLogger = KotlinLogging.logger {}
    /**
     * Up and down events use separate dampeners, so they are allowed or rejected independently,
     * and only the up one is built with MISSION_CONTROL in its set.
     */
    private val keyEventUpDampener: KeyEventDampener = KeyEventDampenerImpl(
        setOf(KeyCode.MISSION_CONTROL), config
    )
    private val keyEventDownDampener: KeyEventDampener = KeyEventDampenerImpl(setOf(), config)
    override val agentName: String = AgentName
    override var agentVersion: String = "1.2.0"
    /**
     * With no replay and a one-slot buffer, emit does not suspend while the slot is free, and a
     * collector that subscribes later never sees earlier hide signals.
     */
    private val _hideStickyFlow = MutableSharedFlow<Unit>(0, extraBufferCapacity = 1)
    override val hideFlow: SharedFlow<Unit>
        get() = _hideStickyFlow.asSharedFlow()

    override val managedShortPressKeyCodes : Set<KeyCode>
        get() = keyCodesManaged

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        // A true result means the name was consumed, while any unknown name falls through to the
        // interface's default handling.
        if (handleOperation(intent.intent)) {
            return
        }
        return super<DesktopAppAgent>.handleIntent(intent, intentContext)
    }

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        if (handleOperation(action.action)){
            return
        }
        return super<DesktopAppAgent>.handleAction(action, actionContext)
    }

    private val lockScreenIntents = listOf(
        lockScreenIntent_1,
        lockScreenIntent_2
    )

    /**
     * Matching is exact and case-sensitive, so a name such as "lock_screen" returns false.
     */
    private suspend fun handleOperation(operationName : String) : Boolean{
        logger.debug { "Received operation: $operationName" }
        if (lockScreenIntents.contains(operationName)) {
            // On Windows, locking goes through WindowsUser32; on every other OS it goes through
            // keyboardService.
            if (hostOs == OS.Windows) {
                WindowsUser32.lockScreen()
            } else {
                keyboardService.lockScreen()
            }
            return true
        }
        if (operationName == missionControlIntent) {
            keyboardService.missionControl()
            return true
        }
        if (operationName == takeScreenshotIntent) {
            keyboardService.takeScreenshot()
            return true
        }
        return false
    }

    override suspend fun handleKeyEvent(event: KeyEvent) {
        // Handle key up events
        if (event.keyAction == KeyEventAction.Up) {
            // Up events for keys other than MISSION_CONTROL still go through the dampener check
            // and the delay but then do nothing.
            if (keyEventUpDampener.allow(event.keyCode)) {
                logger.debug { "Processing user gesture related with action: ${event.keyAction} and code ${event.keyCode}" }
                delay(config.applicationConfig.userGestureDelayWhenRCU)
                if (event.keyCode == KeyCode.MISSION_CONTROL) {
                    keyboardService.missionControl()
                }
            }
        }
        // Handle key down events
        if (event.keyAction != KeyEventAction.Down) {
            return
        }
        // We don't want to execute many user gestures (fast key clicking)
        if (!keyEventDownDampener.allow(event.keyCode)) {
            return
        }
        logger.debug { "Processing user gesture related with action: ${event.keyAction} and code ${event.keyCode}" }
        delay(config.applicationConfig.userGestureDelayWhenRCU)
        // The Lazy is only resolved here, once BACK has passed the dampener, and BACK still goes
        // on to be forwarded through eventToAwt afterwards.
        if (event.keyCode == KeyCode.BACK &&
                !observeWidgetState.value.widgetState.value.isToolbarVisible) {
            // Toolbar is not visible, hide any sticky notification
            _hideStickyFlow.emit(Unit)
        }
        // MISSION_CONTROL is a managed key with no mapping here, so its down event stops at this
        // check.
        if (!eventToAwt.keys.contains(event.keyCode)) {
            return
        }
        keyboardService.processCodes(listOf(eventToAwt.getValue(event.keyCode)))
    }

    /**
     * This set is what managedShortPressKeyCodes reports to callers, and it adds MISSION_CONTROL
     * to the six keys that eventToAwt maps.
     */
    private val keyCodesManaged = setOf(
        KeyCode.UP,
        KeyCode.DOWN,
        KeyCode.LEFT,
        KeyCode.RIGHT,
        KeyCode.SELECT,
        KeyCode.BACK,
        KeyCode.MISSION_CONTROL
    )

    /**
     * Only these six keys reach processCodes, one code per event, sent as a single-element list.
     */
    private val eventToAwt: Map<KeyCode, Int> = mapOf(
        KeyCode.UP to 0x26,
        KeyCode.DOWN to 0x28,
        KeyCode.LEFT to 0x25,
        KeyCode.RIGHT to 0x27,
        KeyCode.SELECT to 0x20,
        KeyCode.BACK to 0x1B
    )
}
