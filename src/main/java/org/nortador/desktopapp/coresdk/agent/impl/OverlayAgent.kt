/*
 * Routes remote-control key events and overlay intents for the desktop app. Key events are split
 * by key code: navigation keys go to the gesture agent, while mic, overlay and ignored keys become
 * press or release events on a shared flow that observers collect through rcuEvents. Intents named
 * NORTADOR_OVERLAY are decoded into an overlay direction and turned into open or close widget
 * commands. Other intents fall back to the inherited handler.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import mu.KLogger
import mu.KotlinLogging
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventAction
import org.nortador.agent.KeyEventContext
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUEventsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.RCUButton
import org.nortador.sharedui.viewmodels.usecases.RCUEvent
import org.nortador.sharedui.viewmodels.usecases.WidgetCommand

/**
 * Agent responsible for handling key events and triggering actions
 */
class OverlayAgent(
    private val userGestureAgent: UserGesturesAgent,
    private val observeWidgetCommandsUseCase: ObserveWidgetCommandsUseCase
) : DesktopAppAgent, ObserveRCUEventsUseCase {

    override val agentName = "Overlay"
    private val logger = KotlinLogging.logger {}

    override var agentVersion: String = "1.0.0"

    object Intents {
        const val NORTADOR_OVERLAY = "NORTADOR_OVERLAY"
        const val NORTADOR_OVERLAY_OPEN = "open"
        const val NORTADOR_OVERLAY_CLOSE = "close"
    }

    /**
     * Created with no replay and no buffer, so emit suspends until every current collector has
     * taken the event, and an event emitted while nobody collects is lost.
     */
    private val _overlayRcuEventsFlow = MutableSharedFlow<RCUEvent>()
    private val _dpadKeyCodes = setOf(
        KeyCode.UP,
        KeyCode.DOWN,
        KeyCode.LEFT,
        KeyCode.RIGHT,
        KeyCode.ENTER,
        KeyCode.BACK
    )
    private val _specificKeyCodes = setOf(KeyCode.MIC, KeyCode.OVERLAY)
    private val _ignoredKeyCodes = setOf(KeyCode.IGNORED)
    /**
     * Codes outside this union reach the warning branch of handleKeyEvent.
     */
    private val _managedKeyCodes =
        _dpadKeyCodes.union(_specificKeyCodes).union(_ignoredKeyCodes)

    override val managedShortPressKeyCodes: Set<KeyCode>
        get() = _managedKeyCodes

    @Serializable
    data class OverlayParams(
        val overlay_direction: String
    )

    override val rcuEvents: SharedFlow<RCUEvent>
        get() = _overlayRcuEventsFlow.asSharedFlow()

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        when (intent.intent) {
            Intents.NORTADOR_OVERLAY -> {
                // Requires non-null params holding an overlay_direction string. For example,
                // {"overlay_direction":"open"} decodes to OverlayParams("open"), which becomes
                // WidgetCommand.OPEN_NORTADOR.
                val overlayParams = Json.decodeFromJsonElement<OverlayParams>(intent.params!!)
                handleOverlayVisibilityCommand(overlayParams)
            }

            else -> {
                super.handleIntent(intent, intentContext)
            }
        }
    }

    override suspend fun handleKeyEvent(event: KeyEvent) {
        // Branches are tried in order, so BACK, being in the navigation set, goes to the gesture
        // agent rather than becoming an RCU event.
        when (event.keyCode) {
            in _dpadKeyCodes -> {
                userGestureAgent.handleKeyEvent(event)
            }

            in _specificKeyCodes -> {
                processSpecificKeyEvents(event)
            }

            in _ignoredKeyCodes -> {
                // Ignored keys still produce press and release events carrying RCUButton.IGNORED.
                processSpecificKeyEvents(event)
            }

            else -> {
                logger.warn { "Received unexpected key event: ${event.keyCode}" }
            }
        }
    }

    private suspend fun processSpecificKeyEvents(event: KeyEvent) {
        // Maps a key code to the button reported on the flow. Codes without a mapping give null
        // and emit nothing.
        val rcuButton = when (event.keyCode) {
            KeyCode.MIC -> RCUButton.MIC
            KeyCode.OVERLAY -> RCUButton.OVERLAY
            KeyCode.BACK -> RCUButton.BACK
            KeyCode.IGNORED -> RCUButton.IGNORED
            else -> null
        }
        if (rcuButton != null) {
            // A Down action becomes ButtonPressed and an Up action becomes ButtonReleased, so a
            // press followed by a release yields two events on the flow.
            val eventToEmit = when (event.keyAction) {
                KeyEventAction.Down -> RCUEvent.ButtonPressed(rcuButton)
                KeyEventAction.Up -> RCUEvent.ButtonReleased(rcuButton)
            }
            _overlayRcuEventsFlow.emit(eventToEmit)
        }
    }

    private suspend fun handleOverlayVisibilityCommand(overlayParam: OverlayParams) {
        // Matching is exact and case-sensitive against "open" and "close". Any other value only
        // logs a warning and pushes no command.
        when (overlayParam.overlay_direction) {
            Intents.NORTADOR_OVERLAY_OPEN -> {
                observeWidgetCommandsUseCase.pushCommand(WidgetCommand.OPEN_NORTADOR)
            }

            Intents.NORTADOR_OVERLAY_CLOSE -> {
                observeWidgetCommandsUseCase.pushCommand(WidgetCommand.CLOSE_NORTADOR)
            }

            else -> {
                logger.warn { "Received unexpected overlay command: ${overlayParam.overlay_direction}" }
            }
        }
    }
}
