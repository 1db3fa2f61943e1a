/*
 * Constructs a FeedbackAgent for Koin by resolving four dependencies from the scope: the feedback
 * service, chat state, chat handler and stage configuration.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.impl.FeedbackAgent
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.chat.ChatState
import org.nortador.desktopapp.service.FeedbackService

internal object FeedbackAgentFactory : Function2<Scope, ParametersHolder, FeedbackAgent> {
    /**
     * params is never read, because every dependency comes from the scope, so parameters that
     * callers pass through Koin have no effect on the agent that is built.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): FeedbackAgent {
        // Each get uses a null qualifier and null parameters, so it picks the unqualified
        // definition of each class; if any definition is missing, the call fails and no agent is
        // created.
        return FeedbackAgent(
            scope.get(
                clazz = FeedbackService::class,
                qualifier = null,
                parameters = null
            ),
            scope.get(
                clazz = ChatState::class,
                qualifier = null,
                parameters = null
            ),
            scope.get(
                clazz = ChatHandler::class,
                qualifier = null,
                parameters = null
            ),
            scope.get(
                clazz = StageConfig::class,
                qualifier = null,
                parameters = null
            )
        )
    }
}
