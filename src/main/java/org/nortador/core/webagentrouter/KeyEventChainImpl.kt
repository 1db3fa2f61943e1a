/*
 * Wraps one message aimed at a web agent so that at most one outcome is taken for it: forwarding
 * its key event, perhaps altered, to the web agent router, or rendering a blocked or error view
 * through the wrapped key event context. Other context and agent members are delegated to the
 * wrapped objects. A shared flag makes any second call to proceed, renderBlocked or renderError
 * throw.
 */
package org.nortador.core.webagentrouter

import kotlinx.serialization.json.JsonObject
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.KeyEventContext
import org.nortador.agent.model.Locator
import org.nortador.agent.model.Message
import org.nortador.agent.model.agentOperation
import org.nortador.agent.model.keyEvent
import org.nortador.core.router.agentOperationDescription
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class KeyEventChainImpl(
    private val message: Message,
    private val webAgentRouter: WebAgentRouter,
    private val keyEventContext: KeyEventContext,
    private val target: ActionDispatcher.Agent,
    private val log: Logger = LoggerFactory.getLogger(KeyEventChainImpl::class.java),
) : KeyEventChain,
    KeyEventContext by keyEventContext,
    ActionDispatcher.Agent by target {
    /**
     * Overrides the delegated name. It is parsed from the message destination on first access and
     * throws if the locator yields no agent name.
     */
    override val agentName: String by lazy {
        Locator(message.destination).agentName
            ?: throw IllegalArgumentException("Agent name == null: ${message.destination}")
    }

    private var didProcess: Boolean = false

    override suspend fun proceed(
        keyCode: String?,
        keyAction: String?,
    ) = process {
        val agentOperation = message.agentOperation
        val keyEvent = message.keyEvent
        // A null argument keeps the original value, so proceed(null, "up") keeps the original key
        // code and replaces only the action.
        val newAgentOperation =
            agentOperation.copy(
                operation =
                    keyEvent.copy(
                        keyCode = keyCode ?: message.keyEvent.keyCode,
                        keyAction = keyAction ?: message.keyEvent.keyAction,
                    ),
            )

        val newMessage =
            message.copy(
                payload = newAgentOperation,
            )
        webAgentRouter.receive(newMessage)
        log.info("Routed ${newMessage.agentOperationDescription} to web agent router")
    }

    override suspend fun renderBlocked(title: String?) =
        process {
            log.error("Rendering blocked for ${message.agentOperationDescription}...")
            keyEventContext.renderBlocked(title)
        }

    override suspend fun renderError(title: String?) =
        process {
            log.error("Rendering error for ${message.agentOperationDescription}...")
            keyEventContext.renderError(title)
        }

    // Runs the block only if the message has not been handled yet, then marks it handled.
    private inline fun process(block: () -> Unit) {
        if (didProcess) {
            error("Message already processed")
        }

        block()
        // The flag is set only after the block returns, so if the block throws, the chain can
        // still be called again.
        didProcess = true
    }
}
