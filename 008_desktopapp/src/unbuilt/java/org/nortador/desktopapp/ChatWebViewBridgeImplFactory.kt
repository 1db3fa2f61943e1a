/*
 * Creates a ChatWebViewBridgeImpl by resolving all ten constructor dependencies from a Koin scope.
 * These are authentication, login-state observation, device and chat-settings storage, chat state
 * updating, the internal browser agent, text-to-speech, question request id recording, data
 * platform events and a language tag. Every dependency is fetched at once, and all but the
 * language tag are matched by class alone.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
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
 * As a plain function of scope and parameters, this object has the same shape as a Koin definition
 * lambda and can be passed where one is expected.
 */
internal object ChatWebViewBridgeImplFactory :
    (Scope, ParametersHolder) -> ChatWebViewBridgeImpl {
    /**
     * Lookups run in argument order, and the first type with no definition stops construction. The
     * String is selected with the qualifier named "language_tag" because a bare String type cannot
     * tell one registered string from another. The tag must therefore be bound under exactly that
     * name.
     */
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder
    ): ChatWebViewBridgeImpl = ChatWebViewBridgeImpl(
        scope.get(
            clazz = AuthProvider::class,
            qualifier = null,
            parameters = null
        ),
        scope.get(
            clazz = ObserveLoginStateUseCase::class,
            qualifier = null,
            parameters = null
        ),
        scope.get(
            clazz = DeviceDataDao::class,
            qualifier = null,
            parameters = null
        ),
        scope.get(
            clazz = ChatSettingsDao::class,
            qualifier = null,
            parameters = null
        ),
        scope.get(
            clazz = ChatStateUpdater::class,
            qualifier = null,
            parameters = null
        ),
        scope.get(
            clazz = InternalBrowserAgent::class,
            qualifier = null,
            parameters = null
        ),
        scope.get(
            clazz = TextToSpeechPlayer::class,
            qualifier = null,
            parameters = null
        ),
        scope.get(
            clazz = QuestionRequestIdRecorder::class,
            qualifier = null,
            parameters = null
        ),
        scope.get(
            clazz = DataPlatformEvents::class,
            qualifier = null,
            parameters = null
        ),
        scope.get(
            clazz = String::class,
            qualifier = named("language_tag"),
            parameters = null
        )
    )
}
