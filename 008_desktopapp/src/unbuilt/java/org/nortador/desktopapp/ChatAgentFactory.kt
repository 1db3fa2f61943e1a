/*
 * Koin definition that builds a ChatAgent by resolving each of its collaborators from the given
 * scope, ignoring the parameters holder.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.ProcessedOperations
import org.nortador.desktopapp.coresdk.agent.impl.ChatAgent
import org.nortador.desktopapp.coresdk.auth.AuthProvider
import org.nortador.desktopapp.coresdk.chat.ChatState
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIds
import org.nortador.desktopapp.dataplatform.DataPlatformEvents
import org.nortador.desktopapp.storage.ChatSettingsDao
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.desktopapp.view.chat.ChatWebView
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateCircuitBreakerUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

private object ChatAgentFactory : (Scope, ParametersHolder) -> ChatAgent {
    /**
     * Each argument is resolved by its type, not by its parameter name. So ChatState fills
     * manageConversationUseCase, ChatWebView fills chatWebViewViewModel and DataPlatformEvents
     * fills dataEventTransformer. Every type must be registered in this scope or a linked one, or
     * Koin throws when the agent is created. Arguments are named, so their order here does not
     * matter.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ChatAgent = ChatAgent(
        config = scope.get<StageConfig>(),
        authProvider = scope.get<AuthProvider>(),
        observeLoginStateUseCase = scope.get<ObserveLoginStateUseCase>(),
        manageConversationUseCase = scope.get<ChatState>(),
        chatSettingsDao = scope.get<ChatSettingsDao>(),
        chatWebViewViewModel = scope.get<ChatWebView>(),
        requestIds = scope.get<QuestionRequestIds>(),
        processedOperations = scope.get<ProcessedOperations>(),
        observeCoreRenderRequestsUseCase = scope.get<ObserveCoreRenderRequestsUseCase>(),
        observeConnectionStateCircuitBreakerUseCase = scope.get<ObserveConnectionStateCircuitBreakerUseCase>(),
        ttsPlayer = scope.get<TextToSpeechPlayer>(),
        dataEventTransformer = scope.get<DataPlatformEvents>(),
    )
}
