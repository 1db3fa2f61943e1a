/*
 * Builds the desktop service implementations as Scope extension functions, each pulling its
 * constructor arguments from the Koin scope with get(); none of them reads its ParametersHolder.
 * StageConfig sits at the centre: it is built from the stored region and then passed into the peer
 * id provider, the OAuth2 and Cognito helpers, the REST client, and the keyboard, shortcut and
 * transcription services. The REST client is shared in turn by the search, feedback, feature flag,
 * shortcut and transcription services. Koin resolves these on demand, so anything that needs
 * StageConfig can only be created once RegionDao returns a region.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import net.harawata.appdirs.AppDirs
import net.harawata.appdirs.AppDirsFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.auth.impl.AuthProviderImpl
import org.nortador.desktopapp.coresdk.peer.impl.PeerIdProviderImpl
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProviderImpl
import org.nortador.desktopapp.coresdk.rcu.impl.NativeHookButtonProvider
import org.nortador.desktopapp.http.CognitoHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.impl.DiagnosticServiceImpl
import org.nortador.desktopapp.service.impl.FeatureFlagsServiceImpl
import org.nortador.desktopapp.service.impl.FeedbackServiceImpl
import org.nortador.desktopapp.service.impl.KeyboardServiceImpl
import org.nortador.desktopapp.service.impl.RCUServiceImpl
import org.nortador.desktopapp.service.impl.SearchServiceImpl
import org.nortador.desktopapp.service.impl.ShortcutServiceImpl
import org.nortador.desktopapp.service.impl.TranscriptionModeServiceImpl
import org.nortador.desktopapp.storage.RegionDao

// Private factory functions that build the desktop services, providers and helpers
// for the Koin module.

private fun Scope.provideAppDirs(parameters: ParametersHolder): AppDirs {
    // Returns whatever instance the appdirs factory supplies and has no scope dependencies.
    return AppDirsFactory.getInstance()
}

private fun Scope.provideRcuButtonProvider(parameters: ParametersHolder): RcuButtonProviderImpl =
    RcuButtonProviderImpl()

private fun Scope.providePeerIdProvider(parameters: ParametersHolder): PeerIdProviderImpl =
    PeerIdProviderImpl(stageConfig = get())

private fun Scope.provideAuthProvider(parameters: ParametersHolder): AuthProviderImpl =
    AuthProviderImpl()

/**
 * All three collaborators are resolved eagerly when the provider is created, so each must already
 * have a definition in the scope.
 */
private fun Scope.provideNativeHookButtonProvider(parameters: ParametersHolder): NativeHookButtonProvider =
    NativeHookButtonProvider(
        keyStrokeToKeyCodeMapper = get(),
        keyEventDispatcher = get(),
        accessibilityPermissionsRestartReminderUseCase = get(),
    )

private fun Scope.provideStageConfig(
    parameters: ParametersHolder,
): StageConfig {
    // checkNotNull throws IllegalStateException when RegionDao has no stored region, so
    // StageConfig and everything resolved from it fails until a region is saved.
    val cognitoRegion = checkNotNull(get<RegionDao>().get())
    // The timeout is fixed at one minute, and cognitoClientId is always null from this factory.
    return StageConfig(timeout = 1.toDuration(DurationUnit.MINUTES), region = cognitoRegion, cognitoClientId = null)
}

private fun Scope.provideOAuth2Helper(parameters: ParametersHolder): OAuth2Helper {
    val config: StageConfig = get()
    // The explicit HttpClient type argument tells Koin which definition to look up for the second
    // constructor argument.
    return OAuth2Helper(config, get<HttpClient>())
}

private fun Scope.provideCognitoHelper(parameters: ParametersHolder): CognitoHelper =
    CognitoHelper(stageConfig = get())

private fun Scope.provideNortadorRestServicesClient(parameters: ParametersHolder): NortadorRestServicesClient {
    return NortadorRestServicesClient(
        httpClient = get(),
        stageConfig = get(),
        tokenDao = get(),
    )
}

private fun Scope.provideKeyboardService(parameters: ParametersHolder): KeyboardServiceImpl {
    // hostOS comes straight from HostOS.hostOs rather than from the scope, so the module cannot
    // substitute it.
    return KeyboardServiceImpl(robot = get(), hostOS = HostOS.hostOs, stageConfig = get())
}

private fun Scope.provideShortcutService(parameters: ParametersHolder): ShortcutServiceImpl {
    // loginHandler uses inject(), which yields a Lazy that is resolved on first access rather than
    // when the shortcut service is built.
    return ShortcutServiceImpl(
        shortcutDataDao = get(),
        restServicesClient = get(),
        loginHandler = inject(),
        observeUserInputErrorEvents = get(),
        desktopWrapper = get(),
        stageConfig = get(),
        transcriptionService = get()
    )
}

private fun Scope.provideSearchService(parameters: ParametersHolder): SearchServiceImpl {
    return SearchServiceImpl(restServicesClient = get())
}

private fun Scope.provideFeedbackService(parameters: ParametersHolder): FeedbackServiceImpl {
    return FeedbackServiceImpl(restServicesClient = get())
}

private fun Scope.provideTranscriptionModeService(parameters: ParametersHolder): TranscriptionModeServiceImpl {
    return TranscriptionModeServiceImpl(
        restServicesClient = get(),
        internalBrowserAgent = get(),
        stageConfig = get(),
    )
}

private fun Scope.provideFeatureFlagsService(parameters: ParametersHolder): FeatureFlagsServiceImpl {
    return FeatureFlagsServiceImpl(restServicesClient = get())
}

private fun Scope.provideDiagnosticService(parameters: ParametersHolder): DiagnosticServiceImpl {
    // Each of the seven observers is resolved as soon as the diagnostic service is created.
    return DiagnosticServiceImpl(
        observeConnectionState = get(),
        observeLoginState = get(),
        observeDongleConnectionState = get(),
        observeBrowserConnectionState = get(),
        observeAccessibilityPermissions = get(),
        observeWebServerStarted = get(),
        observeMicrophonePermissionsStateUseCase = get(),
    )
}

private fun Scope.provideRcuService(parameters: ParametersHolder): RCUServiceImpl {
    return RCUServiceImpl(usbProvider = get(), )
}
