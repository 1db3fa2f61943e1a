/*
 * Builds the desktop app's objects for Koin definitions: each private function gets the resolving
 * scope and a parameters holder, pulls collaborators from the scope with get, and constructs one
 * instance. Construction chains through the scope, for example TickerFactory into ExtendedTimersBL
 * into the timers agent, and NortadorTts into the speech repository, playable factory, player and
 * agent. None of these functions reads parametersHolder. Several create their own CoroutineScope,
 * which nothing here keeps or cancels.
 */
package org.nortador.desktopapp

import javafx.scene.media.MediaPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore
import org.nortador.core.tts.NortadorTts
import org.nortador.core.tts.NortadorTtsImpl
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.impl.DesktopAppExtendedTimersAgent
import org.nortador.desktopapp.coresdk.agent.impl.PersonalityAgent
import org.nortador.desktopapp.coresdk.agent.impl.ReminderAgent
import org.nortador.desktopapp.coresdk.agent.impl.TextToSpeechAgent
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.extendedtimers.TimerRinger
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.personality.DateTimeProvider
import org.nortador.desktopapp.personality.GetDateTimeUtterance
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.sound.AudioStreamController
import org.nortador.desktopapp.sound.mute.MuteStreamHelper
import org.nortador.desktopapp.sound.volume.VolumeStreamHelper
import org.nortador.desktopapp.state.DongleState
import org.nortador.desktopapp.state.ObserveLoginStateUseCaseImpl
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.texttospeech.JvmTextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayerImpl
import org.nortador.desktopapp.texttospeech.TextToSpeechRepository
import org.nortador.desktopapp.texttospeech.TextToSpeechRepositoryImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateCircuitBreakerUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserInputErrorEventsImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLoginPageImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.avatarmanager.BaseAvatarStateManager
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateCircuitBreakerUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase
import org.nortador.timers.AlertSystem
import org.nortador.timers.ResourcesProvider
import org.nortador.timers.agent.ExtendedTimersAgent
import org.nortador.timers.domain.ExtendedTimersBL
import org.nortador.timers.domain.TickerFactory

// Provider methods for koin defs
private fun createAudioStreamController(koinScope: Scope, parametersHolder: ParametersHolder): AudioStreamController {
    // The volume and mute helpers are resolved once, when the controller is built, so the
    // controller keeps whichever instances the scope returned at that moment.
    return AudioStreamController(
        koinScope.get<VolumeStreamHelper>(),
        koinScope.get<MuteStreamHelper>()
    )
}

private fun createDateTimeProvider(koinScope: Scope, parametersHolder: ParametersHolder): DateTimeProvider {
    return DateTimeProvider()
}

private fun createPersonalityAgent(koinScope: Scope, parametersHolder: ParametersHolder): PersonalityAgent {
    return PersonalityAgent(
        koinScope.get<GetDateTimeUtterance>(),
        koinScope.get<NortadorRestServicesClient>(),
        koinScope.get<LocalizationService>(),
    )
}

private fun createTimerRinger(koinScope: Scope, parametersHolder: ParametersHolder): TimerRinger {
    // Each ring call runs this lambda, so every call builds a new JavaFX MediaPlayer from its
    // argument, and the MediaPlayer constructor requires that argument to be a Media.
    return TimerRinger {
        MediaPlayer(it)
    }
}

private fun createTickerFactory(koinScope: Scope, parametersHolder: ParametersHolder): TickerFactory {
    // The ticker factory gets a new CoroutineScope on the Default dispatcher, which is not shared
    // with any other object built in this file.
    return TickerFactory(
        CoroutineScope(Dispatchers.Default)
    )
}

private fun createExtendedTimersBL(koinScope: Scope, parametersHolder: ParametersHolder): ExtendedTimersBL {
    // Timer logic launches its session work on the Main dispatcher, unlike the ticker scope, which
    // uses Default.
    return ExtendedTimersBL(
        tickerFactory = koinScope.get<TickerFactory>(),
        resourcesProvider = koinScope.get<ResourcesProvider>(),
        soundEffectPlayer = koinScope.get<org.nortador.timers.SoundEffectPlayer>(),
        userSessionScope = CoroutineScope(Dispatchers.Main),
    )
}

private fun createDesktopAppExtendedTimersAgent(
    koinScope: Scope,
    parametersHolder: ParametersHolder,
): DesktopAppExtendedTimersAgent {
    // ExtendedTimersBL is looked up twice, once for the inner agent and once for the wrapper, and
    // the two only share an instance if the scope returns the same one on each lookup.
    return DesktopAppExtendedTimersAgent(
        agent = ExtendedTimersAgent(
            extendedTimersBL = koinScope.get<ExtendedTimersBL>(),
            alertSystem = koinScope.get<AlertSystem>(),
            json = Json {
                // Decoding skips JSON fields that the target classes do not declare, so extra keys
                // in incoming payloads do not make decoding fail.
                ignoreUnknownKeys = true
            },
            coroutineScope = CoroutineScope(Dispatchers.Default),
            resourcesProvider = koinScope.get<ResourcesProvider>(),
            // RCU key names handled while a timer rings
            handledKeysOnTimerRings = DesktopAppExtendedTimersAgent.HANDLED_KEYS_ON_TIMER_RING.map { it.name },
            origin = "OriginTimer",
            version = "1.3.2"
        ),
        extendedTimersBL = koinScope.get<ExtendedTimersBL>()
    )
}

private fun createObserveCoreRenderRequestsUseCase(
    koinScope: Scope,
    parametersHolder: ParametersHolder,
): ObserveCoreRenderRequestsUseCase {
    // The scope is captured and ClientCore is resolved each time the use case is invoked, not when
    // it is created, so building this object does not require ClientCore to exist yet.
    return ObserveCoreRenderRequestsUseCase {
        koinScope.get<ClientCore>().renderStream
    }
}

private fun createNortadorTtsImpl(
    koinScope: Scope,
    parametersHolder: ParametersHolder,
): NortadorTtsImpl {
    // The TTS URL is read from the stage config once, at construction, so later changes to the
    // config do not reach this instance.
    return NortadorTtsImpl(koinScope.get<StageConfig>().environmentConfig.ttsUrl)
}

private fun createTextToSpeechRepositoryImpl(
    koinScope: Scope,
    parametersHolder: ParametersHolder,
): TextToSpeechRepositoryImpl {
    // Both lambdas read state on every call. The token comes from TokenDataDao at call time, and a
    // null accessToken throws IllegalStateException with "Token not available". The locale is the
    // current value of the localization flow at the moment of the call.
    return TextToSpeechRepositoryImpl(
        nortadorTTS = koinScope.get<NortadorTts>(),
        getAuthToken = {
            checkNotNull(koinScope.get<TokenDataDao>().get().accessToken) {
                "Token not available"
            }
        },
        getLocale = { koinScope.get<LocalizationService>().localizationContextFlow.value.locale },
    )
}

private fun createJvmTextToSpeechPlayableFactory(
    koinScope: Scope,
    parametersHolder: ParametersHolder,
): JvmTextToSpeechPlayableFactory {
    // The repository is requested by its TextToSpeechRepository type, so whatever the scope binds
    // to that type is used here.
    return JvmTextToSpeechPlayableFactory(
        textToSpeechRepository = koinScope.get<TextToSpeechRepository>(),
    )
}

private fun createTextToSpeechPlayerImpl(
    koinScope: Scope,
    parametersHolder: ParametersHolder,
): TextToSpeechPlayerImpl {
    // The playable factory is requested by its interface type, TextToSpeechPlayableFactory, so the
    // concrete class comes from the scope's binding.
    return TextToSpeechPlayerImpl(
        textToSpeechPlayableFactory = koinScope.get<TextToSpeechPlayableFactory>(),
    )
}

private fun createTextToSpeechAgent(
    koinScope: Scope,
    parametersHolder: ParametersHolder,
): TextToSpeechAgent {
    // The agent depends only on the player, which sits at the end of the NortadorTts, repository,
    // factory and player chain.
    return TextToSpeechAgent(
        textToSpeechPlayer = koinScope.get<TextToSpeechPlayer>(),
    )
}

private fun createObserveLoginStateUseCaseImpl(
    koinScope: Scope,
    parametersHolder: ParametersHolder,
): ObserveLoginStateUseCaseImpl {
    // inject returns a Lazy, so ClientCore is resolved only on its first access, unlike
    // observeTokenData, which is resolved immediately.
    return ObserveLoginStateUseCaseImpl(
        observeTokenData = koinScope.get<TokenDataDao>(),
        core = koinScope.inject<ClientCore>(),
        userSessionScope = CoroutineScope(Dispatchers.Default),
    )
}

private fun createObserveConnectionStateCircuitBreakerUseCaseImpl(
    koinScope: Scope,
    parametersHolder: ParametersHolder,
): ObserveConnectionStateCircuitBreakerUseCaseImpl {
    // This object is built with no arguments, and the connection-state use case below receives it
    // through its interface type.
    return ObserveConnectionStateCircuitBreakerUseCaseImpl()
}

private fun createObserveConnectionStateUseCaseImpl(
    koinScope: Scope,
    parametersHolder: ParametersHolder,
): ObserveConnectionStateUseCaseImpl {
    // ClientCore is resolved eagerly here, and the use case gets its own scope on the Default
    // dispatcher.
    return ObserveConnectionStateUseCaseImpl(
        core = koinScope.get<ClientCore>(),
        userSessionScope = CoroutineScope(Dispatchers.Default),
        observeConnectionStateCircuitBreakerUseCase =
            koinScope.get<ObserveConnectionStateCircuitBreakerUseCase>(),
    )
}

private fun createObserveUserInputErrorEventsImpl(
    koinScope: Scope,
    parametersHolder: ParametersHolder,
): ObserveUserInputErrorEventsImpl {
    // This object takes no dependencies and is constructed directly.
    return ObserveUserInputErrorEventsImpl()
}

private fun createDongleState(
    koinScope: Scope,
    parametersHolder: ParametersHolder,
): DongleState {
    // The dongle state gets the peer ID provider and its own scope on the Default dispatcher.
    return DongleState(
        peerIdProvider = koinScope.get<PeerIdProvider>(),
        coroutineScope = CoroutineScope(Dispatchers.Default),
    )
}

private fun createReminderAgent(
    koinScope: Scope,
    parametersHolder: ParametersHolder,
): ReminderAgent {
    // The reminder agent is built with no arguments and takes nothing from the scope.
    return ReminderAgent()
}

/**
 * All three collaborators are resolved when this object is created, so the avatar state manager,
 * the desktop wrapper and the OAuth2 helper must all be resolvable at that point.
 */
private fun createOpenLoginPageImpl(
    koinScope: Scope,
    parametersHolder: ParametersHolder,
): OpenLoginPageImpl = OpenLoginPageImpl(
    avatarStateManager = koinScope.get<BaseAvatarStateManager>(),
    desktopWrapper = koinScope.get<DesktopWrapper>(),
    oAuth2Helper = koinScope.get<OAuth2Helper>(),
)
