package org.nortador.agent

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

/**
 * An agent living on this device. The client core publishes it to the space and routes to it the
 * intents, actions and key events addressed to it. Handlers an agent does not override refuse the
 * operation.
 */
interface Agent {
    val agentName: String
    val agentVersion: String

    /**
     * Key codes the agent wants to receive.
     */
    val keyCodes: List<String> get() = emptyList()

    /**
     * Context published to the space (AGENT_CONTEXT_UPDATE) whenever it changes; null publishes none.
     */
    val agentContext: StateFlow<JsonObject>? get() = null

    suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        throw UnsupportedOperationException("$agentName does not handle intent ${intent.intent}")
    }

    suspend fun handleAction(action: Action, actionContext: ActionContext) {
        throw UnsupportedOperationException("$agentName does not handle action ${action.action}")
    }

    suspend fun handleKeyEvent(keyEvent: KeyEvent, keyEventContext: KeyEventContext) {
        throw UnsupportedOperationException("$agentName does not handle key ${keyEvent.keyCode}")
    }
}
