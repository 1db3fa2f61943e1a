/*
 * Holds private Koin factory lambdas, each typed Scope.() -> T, that build one desktop-app
 * implementation and pull its constructor arguments from the receiving Koin Scope through get().
 * get() runs only when a lambda is invoked, so the order of declarations here does not matter.
 * Every requested type must already be resolvable from that Scope at that moment, or get() fails.
 * Some definitions chain through others: the text-to-speech player needs a playable factory, and
 * the connection-state use case needs a circuit breaker.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore
import org.nortador.core.tts.NortadorTtsImpl
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.impl.ReminderAgent
import org.nortador.desktopapp.coresdk.agent.impl.TextToSpeechAgent
import org.nortador.desktopapp.coresdk.agent.impl.TimerAgent
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.state.AnnotationsOverlayStateImpl
import org.nortador.desktopapp.state.DongleState
import org.nortador.desktopapp.state.ObserveLoginStateUseCaseImpl
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.texttospeech.JvmTextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayerImpl
import org.nortador.desktopapp.texttospeech.TextToSpeechRepositoryImpl
import org.nortador.desktopapp.timer.SetTimerVisibilityImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateCircuitBreakerUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserInputErrorEventsImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenDiagnosticPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenInstallDriverImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLoginPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLogoutPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenPrivacyPolicyPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenSupportInformationPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenTeacherToolkitPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenTermsAndConditionsPageImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase

/**
 * The three get() calls infer their types from TimerAgent's constructor parameters in order.
 */
private val timerAgentDsl: Scope.() -> TimerAgent = {
    TimerAgent(get(), get(), get())
}

/**
 * get<ClientCore>() sits inside the passed lambda, so ClientCore is looked up only when that
 * lambda runs, not when the use case is built; the lambda keeps a reference to this Scope.
 */
private val observeCoreRenderRequestsUseCaseDsl: Scope.() -> ObserveCoreRenderRequestsUseCase = {
    ObserveCoreRenderRequestsUseCase { get<ClientCore>().renderStream }
}

/**
 * The TTS URL is read once from StageConfig when the instance is built, so later changes to the
 * config do not reach it.
 */
private val nortadorTtsDsl: Scope.() -> NortadorTtsImpl = {
    NortadorTtsImpl(get<StageConfig>().environmentConfig.ttsUrl)
}

/**
 * getAccessToken reads the stored token on every call and throws IllegalStateException("Token not
 * available") when accessToken is null. getLanguageFlow returns the locale of the flow's current
 * value at call time, not a stream. getContentVersion is deliberately null.
 */
private val textToSpeechRepositoryDsl: Scope.() -> TextToSpeechRepositoryImpl = {
    TextToSpeechRepositoryImpl(get(), getAccessToken = {
        checkNotNull(get<TokenDataDao>().get().accessToken) { "Token not available" }
    }, getContentVersion = null, getLanguageFlow = {
        get<LocalizationService>().localizationContextFlow.value.locale
    })
}

/**
 * The factory is requested by its interface type, so this gets whatever is bound to
 * TextToSpeechPlayableFactory, for example the JVM factory built below.
 */
private val textToSpeechPlayerDsl: Scope.() -> TextToSpeechPlayerImpl = {
    TextToSpeechPlayerImpl(get<TextToSpeechPlayableFactory>())
}

private val textToSpeechAgentDsl: Scope.() -> TextToSpeechAgent = {
    TextToSpeechAgent(get())
}

/**
 * Each built instance gets its own CoroutineScope on Dispatchers.Default with no parent job, so
 * the Koin Scope does not cancel it.
 */
private val observeLoginStateUseCaseDsl: Scope.() -> ObserveLoginStateUseCaseImpl = {
    ObserveLoginStateUseCaseImpl(
        tokenDataDao = get(),
        applicationScope = CoroutineScope(Dispatchers.Default),
    )
}

/**
 * The circuit breaker comes from the Koin binding for its type, which can be the parameterless
 * implementation defined below; its scope is a fresh Default-dispatcher scope, as with login
 * state.
 */
private val observeConnectionStateUseCaseDsl: Scope.() -> ObserveConnectionStateUseCaseImpl = {
    ObserveConnectionStateUseCaseImpl(
        clientCore = get(),
        scope = CoroutineScope(Dispatchers.Default),
        clientCoreConnectionStateCircuitBreaker = get(),
    )
}

/**
 * Builds a new independent Default-dispatcher CoroutineScope for each DongleState it creates.
 */
private val dongleStateDsl: Scope.() -> DongleState = {
    DongleState(
        peerIdProvider = get(),
        scope = CoroutineScope(Dispatchers.Default),
    )
}

/**
 * Takes no dependencies.
 */
private val reminderAgentDsl: Scope.() -> ReminderAgent = {
    ReminderAgent()
}

/**
 * Needs the avatar state manager in addition to the browser wrapper and OAuth2 helper that logout
 * uses.
 */
private val openLoginPageDsl: Scope.() -> OpenLoginPageImpl = {
    OpenLoginPageImpl(
        baseAvatarStateManager = get(),
        desktopWrapper = get(),
        oAuth2Helper = get(),
    )
}

private val openLogoutPageDsl: Scope.() -> OpenLogoutPageImpl = {
    OpenLogoutPageImpl(
        desktopWrapper = get(),
        oAuth2Helper = get(),
    )
}

private val openPrivacyPolicyPageDsl: Scope.() -> OpenPrivacyPolicyPageImpl = {
    OpenPrivacyPolicyPageImpl(
        desktopWrapper = get(),
    )
}

/**
 * StageConfig is passed along with the desktop wrapper.
 */
private val openDiagnosticPageDsl: Scope.() -> OpenDiagnosticPageImpl = {
    OpenDiagnosticPageImpl(
        stageConfig = get(),
        desktopWrapper = get(),
    )
}

private val openTermsAndConditionsPageDsl: Scope.() -> OpenTermsAndConditionsPageImpl = {
    OpenTermsAndConditionsPageImpl(
        desktopWrapper = get(),
    )
}

/**
 * Besides the wrapper and StageConfig, this resolves the REST services client.
 */
private val openTeacherToolkitPageDsl: Scope.() -> OpenTeacherToolkitPageImpl = {
    OpenTeacherToolkitPageImpl(
        desktopWrapper = get(),
        stageConfig = get(),
        nortadorRestServicesClient = get(),
    )
}

/**
 * Six dependencies are resolved, covering config, localization, device data, remote info, battery
 * level and diagnostics.
 */
private val openSupportInformationPageDsl: Scope.() -> OpenSupportInformationPageImpl = {
    OpenSupportInformationPageImpl(
        stageConfig = get(),
        localizationService = get(),
        deviceDataDao = get(),
        USBStaticRemoteInfoProvider = get(),
        observeRcuBatteryLevel = get(),
        diagnosticService = get(),
    )
}

/**
 * Has no dependencies.
 */
private val setTimerVisibilityDsl: Scope.() -> SetTimerVisibilityImpl = { SetTimerVisibilityImpl() }

/**
 * Its single argument is inferred from the constructor's parameter type.
 */
private val jvmTextToSpeechPlayableFactoryDsl: Scope.() -> JvmTextToSpeechPlayableFactory = {
    JvmTextToSpeechPlayableFactory(get())
}

/**
 * Constructed without arguments; the connection-state use case above consumes it through get().
 */
private val observeCoreConnectionStateCircuitBreakerDsl: Scope.() -> ObserveConnectionStateCircuitBreakerUseCaseImpl =
    { ObserveConnectionStateCircuitBreakerUseCaseImpl() }

private val observeUserInputErrorEventsDsl: Scope.() -> ObserveUserInputErrorEventsImpl =
    { ObserveUserInputErrorEventsImpl() }

private val annotationsOverlayStateDsl: Scope.() -> AnnotationsOverlayStateImpl =
    { AnnotationsOverlayStateImpl() }

/**
 * The driver installer is fetched explicitly by its USBDriverInstaller type.
 */
private val openInstallDriverDsl: Scope.() -> OpenInstallDriverImpl = {
    OpenInstallDriverImpl(get<USBDriverInstaller>())
}
