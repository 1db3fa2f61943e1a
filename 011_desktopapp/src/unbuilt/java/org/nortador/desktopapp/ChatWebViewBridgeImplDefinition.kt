/*
 * Koin definition that constructs ChatWebViewBridgeImpl from nine dependencies resolved out of the
 * invoking scope. These cover auth and login state, stored device and chat settings, chat state
 * updates, the internal browser agent, speech playback, question request id recording and data
 * platform events.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.auth.AuthProvider
import org.nortador.desktopapp.coresdk.chat.ChatStateUpdater
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIdRecorder
import org.nortador.desktopapp.coresdk.chat.impl.ChatWebViewBridgeImpl
import org.nortador.desktopapp.dataplatform.DataPlatformEvents
import org.nortador.desktopapp.storage.ChatSettingsDao
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

/**
 * Every dependency is resolved eagerly when this definition runs, unlike the lazy screen state in
 * the chat view definition, so each must already be resolvable in the scope.
 */
internal val ChatWebViewBridgeImplDefinition = {
    s: Scope, _: ParametersHolder ->
    ChatWebViewBridgeImpl(
        s.get<AuthProvider>(),
        s.get<ObserveLoginStateUseCase>(),
        s.get<DeviceDataDao>(),
        s.get<ChatSettingsDao>(),
        s.get<ChatStateUpdater>(),
        s.get<InternalBrowserAgent>(),
        s.get<TextToSpeechPlayer>(),
        s.get<QuestionRequestIdRecorder>(),
        s.get<DataPlatformEvents>(),
    )
}
