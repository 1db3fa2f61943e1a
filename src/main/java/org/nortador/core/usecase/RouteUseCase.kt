/*
 * Reads the space context's message stream and hands each message to a wrapped Router, so messages
 * are handled one by one as they arrive. The class is also a Router itself, and its single-message
 * route simply delegates to that router.
 */
package org.nortador.core.usecase

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.nortador.agent.model.Message
import org.nortador.core.router.Router
import org.nortador.core.router.agentOperationDescription
import org.nortador.core.spacecontextservice.SpaceContextService
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RouteUseCase(
    val spaceContextService: SpaceContextService,
    val router: Router,
    val log: Logger = LoggerFactory.getLogger(RouteUseCase::class.java)
) : Router {

    /**
     * This is plain delegation to the injected router, and routeAgentOperations sends every
     * streamed message through this method.
     */
    override suspend fun route(message: Message) = router.route(message)

    // Each message is routed in its own coroutine; failures are logged and do not stop collection.
    suspend fun routeAgentOperations(): Unit = coroutineScope {
        // coroutineScope returns only after the stream completes and every launched child
        // coroutine has finished.
        spaceContextService.messageStream
            .collect {
                launch {
                    try {
                        route(it)
                    } catch (t: Throwable) {
                        // Catching the error inside each child keeps one failing message from
                        // cancelling the scope and its sibling routes.
                        log.error("Failed to handle operation: ${it.agentOperationDescription}", t)
                    }
                }
            }
    }
}
