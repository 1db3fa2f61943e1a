/*
 * Routes remote-control key presses and agent intents and actions to a shortcut service. A key
 * event must be a key-up and must pass the dampener. It then runs a shortcut if the service
 * reports the key as available or the key is one of the four managed shortcut codes; otherwise it
 * is only logged. Recognized intent and action names become shortcut service calls, with action
 * params decoded from JSON. Unrecognized names and absent params fall back to the DesktopAppAgent
 * default handlers.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import mu.KotlinLogging
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventAction
import org.nortador.agent.KeyEventContext
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEventDampener
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventDampenerImpl
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.storage.ShortcutData

class RoutineClientAgent(
    private val shortcutService: ShortcutService,
    config: StageConfig
) : DesktopAppAgent {

    override val agentName: String = RoutineClientAgent::class.simpleName!!

    override var agentVersion: String = "1.1.0"

    private val logger = KotlinLogging.logger {}

    /**
     * Extra fields in action params are ignored instead of failing decoding, but required fields
     * that are missing or mistyped still make decodeFromJsonElement throw.
     */
    private val serializer = Json { ignoreUnknownKeys = true }

    private val managedKeyCodes = setOf(
        KeyCode.SHORTCUT_1,
        KeyCode.SHORTCUT_2,
        KeyCode.SHORTCUT_3,
        KeyCode.SHORTCUT_4,
    )

    override val managedShortPressKeyCodes: Set<KeyCode> = managedKeyCodes

    /**
     * Built from the same set that is exposed as managedShortPressKeyCodes, so the dampener is
     * given exactly the codes this agent declares.
     */
    private val keyEventDampener: KeyEventDampener = KeyEventDampenerImpl(managedKeyCodes, config)

    override suspend fun handleKeyEvent(event: KeyEvent) {
        // Only key-up events are processed
        if (event.keyAction != KeyEventAction.Up) return

        // Reached only for key-up events, so each press is checked against the dampener once; a
        // false result drops the event before any shortcut lookup.
        val shouldProcess = keyEventDampener.allow(event.keyCode)

        // Event should be dampened, do not process rcu event
        if (!shouldProcess) return

        when {
            // isShortcutEvent runs first, so the service is queried even for managed codes; for
            // example, SHORTCUT_2 with no stored shortcut still reaches execute through the
            // managed-set check.
            isShortcutEvent(event) || event.keyCode in managedKeyCodes -> {
                // Binded event for shortcut or keyCode is a Shortcut Keycode
                shortcutService.execute(event.keyCode)
            }
            else -> {
                // This event is unknown to this agent. do nothing
                logger.warn { "Received unexpected key event: ${event.keyCode}" }
            }
        }
    }

    override suspend fun handleIntent(
        intent: Intent,
        intentContext: IntentContext
    ) {
        when (intent.intent) {
            PREVIOUS_COMMAND_INTENT_ACTION_NAME -> {
                // Only the request id is taken from the context; no other field of the intent is
                // passed on.
                shortcutService.processPreviousTranscription(intentContext.requestId)
            }
            else -> super.handleIntent(intent, intentContext)
        }
    }

    override suspend fun handleAction(
        action: Action,
        actionContext: ActionContext
    ) {
        when(action.action) {
            SET_ROUTINE_ACTION -> {
                // Null params give null data and fall back to the default handler, while malformed
                // params throw here instead.
                val data = action.params?.let { params ->
                    serializer.decodeFromJsonElement<ShortcutData>(params)
                }
                if (data != null) {
                    shortcutService.update(data)
                } else {
                    super.handleAction(action, actionContext)
                }
            }
            DELETE_ROUTINE_ACTION -> {
                // Params must be an object holding a keyCodes list; an empty list is still passed
                // to delete.
                val keysToDelete = action.params?.let { params ->
                    serializer.decodeFromJsonElement<DeleteShortcut>(params).keyCodes
                }
                if (keysToDelete != null) {
                    shortcutService.delete(keysToDelete)
                } else {
                    super.handleAction(action, actionContext)
                }
            }
            else -> super.handleAction(action, actionContext)
        }
    }

    /**
     * Public helper that decides by availability in the shortcut service alone, without checking
     * the managed key set.
     */
    fun isShortcutEvent(event: KeyEvent): Boolean {
        return shortcutService.isAvailable(event.keyCode)
    }

    @Serializable
    private data class DeleteShortcut(val keyCodes: List<KeyCode>)

    companion object {
        const val SET_ROUTINE_ACTION = "SET_RCU_ROUTINE"
        const val DELETE_ROUTINE_ACTION = "DELETE_RCU_ROUTINE"
        const val PREVIOUS_COMMAND_INTENT_ACTION_NAME = "LAST_COMMAND_AS_SHORTCUT"
    }
}
