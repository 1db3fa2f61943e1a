/*
 * Dispatches each message by its destination and builds the objects each handler needs. route
 * parses the destination into a Locator and takes one of three paths: the web agent router, a
 * local agent looked up by name in the current agent set, or the cloud router. The local and web
 * paths both turn the Intent, Action or KeyEvent operation into its Impl counterpart, with a
 * context built from the message's request context. The web path also wraps it in a chain that
 * carries the message, router, context and a target agent. An extension property gives a one-line
 * description for log lines.
 */
package org.nortador.core.router

import kotlinx.coroutines.flow.StateFlow
import org.nortador.agent.ActionImpl
import org.nortador.agent.IntentImpl
import org.nortador.agent.KeyEventImpl
import org.nortador.agent.model.Action
import org.nortador.agent.model.Intent
import org.nortador.agent.model.KeyEvent
import org.nortador.agent.model.Locator
import org.nortador.agent.model.Message
import org.nortador.agent.model.agentOperation
import org.nortador.agent.model.isLocal
import org.nortador.agent.model.isWeb
import org.nortador.agent.model.operation
import org.nortador.agent.model.requestId
import org.nortador.core.analytics.AnalyticsInvokeAgentLogger
import org.nortador.core.context.ContextFactoryImpl
import org.nortador.core.model.AgentRecord
import org.nortador.core.webagentrouter.ActionChainImpl
import org.nortador.core.webagentrouter.IntentChainImpl
import org.nortador.core.webagentrouter.KeyEventChainImpl
import org.nortador.core.webagentrouter.WebAgentRouter
import org.slf4j.Logger

/**
 * One-line summary of operation, requestId and destination for routing logs.
 */
fun Message.getAgentOperationDescription(): String {
    return "" + "AgentOperation(" +
            "operation=${operation}, " +
            "requestId: ${requestId}, " +
            "destination: ${destination}" +
            ")"
}

/**
 * Both this getter and the function above would compile to a static
 * getAgentOperationDescription(Message) in the same file class, so the JvmName keeps the two JVM
 * signatures apart.
 */
@get:JvmName("agentOperationDescription")
val Message.agentOperationDescription: String get() = getAgentOperationDescription()

/**
 * Sends each message where its destination lives: to a local agent, through the web agent
 * router to the browser agents, or to the cloud.
 */
internal class RouterImpl(
    private val clientIdStream: StateFlow<String>,
    private val cloudRouter: CloudRouterImpl,
    private val agents: StateFlow<Set<AgentRecord>>,
    private val webAgentRouter: WebAgentRouter?,
    private val contextFactory: ContextFactoryImpl,
    private val log: Logger,
    private val analyticsLogger: AnalyticsInvokeAgentLogger,
) : Router {

    override suspend fun route(message: Message) {
        // The client id is read once from the flow's current value, so one routing decision sees a
        // single id even if the flow changes meanwhile.
        val clientId = clientIdStream.value
        val locator = Locator(message.destination)
        // Order matters: a web destination goes to the web router before the local check is tried,
        // and anything neither web nor local falls through to the cloud with both the own and
        // target client ids.
        when {
            locator.isWeb() -> routeToWeb(message)
            locator.isLocal(clientId) -> routeToLocalAgent(message, locator)
            else -> cloudRouter.route(message, clientId, locator.clientId)
        }
    }

    private suspend fun routeToLocalAgent(message: Message, locator: Locator) {
        // A message for the client itself, not for an agent, only renders (see toRender).
        val agentName = locator.agentName ?: return
        // Looks the agent up by name in the current snapshot of the set; if several records share
        // a name, the first in iteration order wins.
        val agent = agents.value.firstOrNull { it.agentName == agentName }?.agent
        if (agent == null) {
            log.warn("No local agent for ${message.agentOperationDescription}")
            return
        }
        val requestContext = message.agentOperation.requestContext
        // Handler failures are captured rather than thrown here, so the analytics line below
        // records the outcome before the exception is rethrown.
        val result = runCatching {
            when (val operation = message.operation) {
                is Intent -> agent.handleIntent(
                    IntentImpl(operation.intent, operation.utterance, operation.params),
                    contextFactory.createIntentContext(requestContext, message.destination)
                )
                is Action -> agent.handleAction(
                    ActionImpl(operation.action, operation.params),
                    contextFactory.createActionContext(requestContext)
                )
                is KeyEvent -> agent.handleKeyEvent(
                    KeyEventImpl(operation.keyCode, operation.keyAction),
                    contextFactory.createKeyEventContext(requestContext, message.destination)
                )
            }
        }
        analyticsLogger.logOperation(message, result.isSuccess)
        // Rethrows any handler exception to route's caller, so the info line below is logged only
        // on success.
        result.getOrThrow()
        log.info("Routed ${message.agentOperationDescription} to local agent")
    }

    private suspend fun routeToWeb(message: Message) {
        // log.warn returns Unit, so with no web router the method logs and returns without
        // dispatching.
        val router = webAgentRouter ?: return log.warn("No web agent router for ${message.agentOperationDescription}")
        val requestContext = message.agentOperation.requestContext
        // One target is built per message and passed into whichever chain is created below, along
        // with the message and router.
        val target = contextFactory.createAgent(requestContext, message.destination)
        when (val operation = message.operation) {
            is Intent -> router.onIntent(
                IntentImpl(operation.intent, operation.utterance, operation.params),
                IntentChainImpl(message, router, contextFactory.createIntentContext(requestContext, message.destination), target)
            )
            is Action -> router.onAction(
                ActionImpl(operation.action, operation.params),
                ActionChainImpl(message, router, contextFactory.createActionContext(requestContext), target)
            )
            is KeyEvent -> router.onKeyEvent(
                KeyEventImpl(operation.keyCode, operation.keyAction),
                KeyEventChainImpl(message, router, contextFactory.createKeyEventContext(requestContext, message.destination), target)
            )
        }
    }
}
