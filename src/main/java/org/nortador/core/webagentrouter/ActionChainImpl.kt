/*
 * Wraps a single routed message as an action chain that forwards it to the web agent router at
 * most once. The caller may first replace the action name or parameters. Context calls are
 * delegated to the given action context, and agent calls such as version and dispatch are
 * delegated to the target agent.
 */
package org.nortador.core.webagentrouter

import kotlinx.serialization.json.JsonObject
import org.nortador.agent.ActionContext
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.model.Locator
import org.nortador.agent.model.Message
import org.nortador.agent.model.action
import org.nortador.agent.model.agentOperation
import org.nortador.core.router.agentOperationDescription
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ActionChainImpl(
    private val message: Message,
    private val webAgentRouter: WebAgentRouter,
    private val actionContext: ActionContext,
    private val target: ActionDispatcher.Agent,
    private val log: Logger = LoggerFactory.getLogger(ActionChainImpl::class.java)
) : ActionChain, ActionContext by actionContext, ActionDispatcher.Agent {

    /**
     * The value is lazy, so a destination with no agent name fails with IllegalArgumentException
     * only when agentName is first read.
     */
    override val agentName: String by lazy {
        requireNotNull(Locator(message.destination).agentName) { "Agent name == null: ${message.destination}" }
    }

    private var didProcess = false

    /**
     * A null argument keeps the message's current value. For example, proceed(null, p) keeps the
     * action name and replaces only the params.
     */
    override suspend fun proceed(action: String?, params: JsonObject?) = process {
        val payload =
            message.copy(
                payload = message.agentOperation.copy(
                    operation = message.action.copy(
                        action = action ?: message.action.action,
                        params = params ?: message.action.params
                    )
                )
            )
        webAgentRouter.receive(payload)
        log.info("Routed ${payload.agentOperationDescription} to web agent router")
    }

    private inline fun process(proceed: () -> Unit) {
        // A second call throws IllegalStateException. The flag is set only after the block
        // succeeds, so a call whose block threw can be made again.
        if (didProcess) error("Message already processed")
        proceed()
        didProcess = true
    }

    override val version: String
        get() = target.version

    /**
     * Dispatch goes straight to the target agent and does not change the processed flag.
     */
    override suspend fun dispatchAction(action: String, params: JsonObject?) =
        target.dispatchAction(action, params)
}
