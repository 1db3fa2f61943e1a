/*
 * Koin definition that builds a ChatAgent by resolving each of its twelve constructor dependencies
 * from the scope it is invoked with.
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

/**
 * The lambda takes the resolving scope and the call's parameters, the shape Koin expects of a
 * definition. The parameters are ignored, so the agent depends only on what the scope can supply.
 * The arguments are positional and must stay in the order of ChatAgent's constructor. If any type
 * has no definition reachable from the scope, Koin throws on resolution and no agent is built.
 */
internal val ChatAgentDefinition = {
    s: Scope, _: ParametersHolder ->
    ChatAgent(
        s.get<StageConfig>(),
        s.get<AuthProvider>(),
        s.get<ObserveLoginStateUseCase>(),
        s.get<ChatState>(),
        s.get<ChatSettingsDao>(),
        s.get<ChatWebView>(),
        s.get<QuestionRequestIds>(),
        s.get<ProcessedOperations>(),
        s.get<ObserveCoreRenderRequestsUseCase>(),
        s.get<ObserveConnectionStateCircuitBreakerUseCase>(),
        s.get<TextToSpeechPlayer>(),
        s.get<DataPlatformEvents>(),
    )
}
