/*
 * Each private function here builds one desktop-app object for a Koin scope, taking its
 * dependencies from that scope with koinScope.get and ignoring the ParametersHolder argument.
 * Several objects form chains through the scope. The text-to-speech agent needs a player, which
 * needs a playable factory, which needs a repository, which needs a Tts client configured from
 * StageConfig. On the timer side, the ticker factory feeds the timer business logic, which in turn
 * feeds the desktop timer agent. Functions that need background work each create a fresh
 * CoroutineScope, so every built object gets its own scope and none is shared between them.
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
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateCircuitBreakerUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase
import org.nortador.timers.AlertSystem
import org.nortador.timers.ResourcesProvider
import org.nortador.timers.agent.ExtendedTimersAgent
import org.nortador.timers.domain.ExtendedTimersBL
import org.nortador.timers.domain.TickerFactory

private fun createAudioStreamController(
    koinScope: Scope,
    params: ParametersHolder,
) = AudioStreamController(
    volumeStreamHelper = koinScope.get<VolumeStreamHelper>(),
    muteStreamHelper = koinScope.get<MuteStreamHelper>(),
)

private fun createDateTimeProvider(
    koinScope: Scope,
    params: ParametersHolder,
) = DateTimeProvider()

private fun createPersonalityAgent(
    koinScope: Scope,
    params: ParametersHolder,
) = PersonalityAgent(
    getDateTimeUtterance = koinScope.get<GetDateTimeUtterance>(),
    nortadorRestServices = koinScope.get<NortadorRestServicesClient>(),
    localizationService = koinScope.get<LocalizationService>(),
)

private fun createTimerRinger(
    koinScope: Scope,
    params: ParametersHolder,
) = TimerRinger(
    mediaPlayerFactory = { mediaSource -> MediaPlayer(mediaSource) },
)

private fun createTickerFactory(
    koinScope: Scope,
    params: ParametersHolder,
) = TickerFactory(
    externalScope = CoroutineScope(Dispatchers.Default),
)

private fun createExtendedTimersBL(
    koinScope: Scope,
    params: ParametersHolder,
) = ExtendedTimersBL(
    tickerFactory = koinScope.get<TickerFactory>(),
    resourcesProvider = koinScope.get<ResourcesProvider>(),
    soundEffectPlayer = koinScope.get<org.nortador.timers.SoundEffectPlayer>(),
    defaultDispatcher = CoroutineScope(Dispatchers.Main),
)

private fun createDesktopAppExtendedTimersAgent(
    koinScope: Scope,
    params: ParametersHolder,
) = DesktopAppExtendedTimersAgent(
    extendedTimersAgent = ExtendedTimersAgent(
        extendedTimersBL = koinScope.get<ExtendedTimersBL>(),
        alertSystem = koinScope.get<AlertSystem>(),
        json = Json { ignoreUnknownKeys = true },
        externalScope = CoroutineScope(Dispatchers.Default),
        resourcesProvider = koinScope.get<ResourcesProvider>(),
        handledHostActionsOnTimerRing = DesktopAppExtendedTimersAgent.HANDLED_KEYS_ON_TIMER_RING.map { it.name },
        extendedTimersApplicationName = "OriginTimer",
        extendedTimersAppVersion = "1.3.2",
    ),
    extendedTimersBL = koinScope.get<ExtendedTimersBL>(),
)

private fun createObserveCoreRenderRequestsUseCase(
    koinScope: Scope,
    params: ParametersHolder,
) = ObserveCoreRenderRequestsUseCase {
    // The lambda looks up ClientCore and reads renderStream each time the use case is invoked, not
    // when the use case is created.
    koinScope.get<ClientCore>().renderStream
}

private fun createNortadorTtsImpl(
    koinScope: Scope,
    params: ParametersHolder,
) = NortadorTtsImpl(
    ttsUrl = koinScope.get<StageConfig>().environmentConfig.ttsUrl,
)

private fun createTextToSpeechRepositoryImpl(
    koinScope: Scope,
    params: ParametersHolder,
) = TextToSpeechRepositoryImpl(
    nortadorTts = koinScope.get<NortadorTts>(),
    authTokenProvider = { koinScope.get<TokenDataDao>().get().accessToken ?: error("Token not available") },
    localeProvider = { koinScope.get<LocalizationService>().localizationContextFlow.value.locale },
)

private fun createJvmTextToSpeechPlayableFactory(
    koinScope: Scope,
    params: ParametersHolder,
) = JvmTextToSpeechPlayableFactory(
    textToSpeechRepository = koinScope.get<TextToSpeechRepository>(),
)

private fun createTextToSpeechPlayerImpl(
    koinScope: Scope,
    params: ParametersHolder,
) = TextToSpeechPlayerImpl(
    ttsPlayableFactory = koinScope.get<TextToSpeechPlayableFactory>(),
)

private fun createTextToSpeechAgent(
    koinScope: Scope,
    params: ParametersHolder,
) = TextToSpeechAgent(
    ttsPlayer = koinScope.get<TextToSpeechPlayer>(),
)

private fun createObserveLoginStateUseCaseImpl(
    koinScope: Scope,
    params: ParametersHolder,
) = ObserveLoginStateUseCaseImpl(
    tokenDataDao = koinScope.get<TokenDataDao>(),
    coroutineScope = CoroutineScope(Dispatchers.Default),
)

private fun createObserveConnectionStateCircuitBreakerUseCaseImpl(
    koinScope: Scope,
    params: ParametersHolder,
) = ObserveConnectionStateCircuitBreakerUseCaseImpl()

private fun createObserveConnectionStateUseCaseImpl(
    koinScope: Scope,
    params: ParametersHolder,
) = ObserveConnectionStateUseCaseImpl(
    clientCore = koinScope.get<ClientCore>(),
    coroutineScope = CoroutineScope(Dispatchers.Default),
    observeConnectionStateCircuitBreakerUseCase = koinScope.get<ObserveConnectionStateCircuitBreakerUseCase>(),
)

private fun createObserveUserInputErrorEventsImpl(
    koinScope: Scope,
    params: ParametersHolder,
) = ObserveUserInputErrorEventsImpl()

private fun createDongleState(
    koinScope: Scope,
    params: ParametersHolder,
) = DongleState(
    peerIdProvider = koinScope.get<PeerIdProvider>(),
    externalScope = CoroutineScope(Dispatchers.Default),
)

private fun createReminderAgent(
    koinScope: Scope,
    params: ParametersHolder,
) = ReminderAgent()
