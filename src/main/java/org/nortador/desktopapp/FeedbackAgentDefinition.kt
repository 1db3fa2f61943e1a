/*
 * Builds a FeedbackAgent by pulling four collaborators from the Koin scope: the feedback service,
 * the chat state, the chat handler and the StageConfig. Each is looked up on every call, so a
 * missing binding makes Koin throw when the agent is created.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.impl.FeedbackAgent
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.chat.ChatState
import org.nortador.desktopapp.service.FeedbackService

object FeedbackAgentDefinition : (Scope, ParametersHolder) -> FeedbackAgent {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): FeedbackAgent =
        FeedbackAgent(
            feedbackService = scope.get<FeedbackService>(),
            chatState = scope.get<ChatState>(),
            chatHandler = scope.get<ChatHandler>(),
            config = scope.get<StageConfig>(),
        )
}
