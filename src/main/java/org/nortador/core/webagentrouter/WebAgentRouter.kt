package org.nortador.core.webagentrouter

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEvent
import org.nortador.agent.KeyEventContext
import org.nortador.agent.model.Message
import org.nortador.core.router.Router

/**
 * Stands between the space and the browser agents: operations for them pass through [onIntent],
 * [onAction] and [onKeyEvent], which may handle them here or let them [receive] by the browser.
 */
abstract class WebAgentRouter {
    private var router: Router? = null

    var format: Json = Json { ignoreUnknownKeys = true }
        private set

    /**
     * Called by the client core that routes for this router.
     */
    fun init(router: Router, format: Json) {
        this.router = router
        this.format = format
    }

    /**
     * The contexts of the browser agents: a JSON list of {name, version?, context}.
     */
    abstract val webAgentRouterContext: StateFlow<String?>

    /**
     * Delivers [message] to the browser agents.
     */
    abstract suspend fun receive(message: Message)

    open suspend fun onIntent(intent: Intent, intentChain: IntentChain) = intentChain.proceed()

    open suspend fun onAction(action: Action, actionChain: ActionChain) = actionChain.proceed()

    open suspend fun onKeyEvent(keyEvent: KeyEvent, keyEventChain: KeyEventChain) = keyEventChain.proceed()

    /**
     * Routes a message from the browser agents.
     */
    suspend fun send(message: Message) =
        checkNotNull(router) { "Web agent router is not attached to a client core" }.route(message)
}

/**
 * An intent on its way to a browser agent; each chain is handled once.
 */
interface IntentChain : IntentContext, ActionDispatcher.Agent {
    val agentName: String
    suspend fun proceed(intent: String? = null, params: JsonObject? = null)
}

interface ActionChain : ActionContext, ActionDispatcher.Agent {
    val agentName: String
    suspend fun proceed(action: String? = null, params: JsonObject? = null)
}

interface KeyEventChain : KeyEventContext, ActionDispatcher.Agent {
    val agentName: String
    suspend fun proceed(keyCode: String? = null, keyAction: String? = null)
}
