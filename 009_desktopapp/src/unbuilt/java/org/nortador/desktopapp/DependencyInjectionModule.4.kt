/*
 * Builds desktop app components for Koin, one function per component; each takes the current Scope
 * and resolves its constructor arguments with scope.get(), whose target type Kotlin infers from
 * the constructor parameter. None of the functions reads params. Nothing is resolved until a
 * function runs, so every type it asks for must already be registered in that scope. Two functions
 * also read stored data when they run: the keystroke mapper depends on the persisted product type,
 * and StageConfig needs a stored region.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import kotlin.time.Duration.Companion.minutes
import net.harawata.appdirs.AppDirs
import net.harawata.appdirs.AppDirsFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.auth.impl.AuthProviderImpl
import org.nortador.desktopapp.coresdk.peer.impl.PeerIdProviderImpl
import org.nortador.desktopapp.coresdk.rcu.KeyStrokeToKeyCodeMapper
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProviderImpl
import org.nortador.desktopapp.coresdk.rcu.impl.NativeHookButtonProvider
import org.nortador.desktopapp.coresdk.rcu.impl.NemoNativeHookKeyMapper
import org.nortador.desktopapp.coresdk.rcu.impl.SoloNativeHookKeyMapper
import org.nortador.desktopapp.http.CognitoHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.impl.DiagnosticServiceImpl
import org.nortador.desktopapp.service.impl.FeatureFlagsServiceImpl
import org.nortador.desktopapp.service.impl.FeedbackServiceImpl
import org.nortador.desktopapp.service.impl.KeyboardServiceImpl
import org.nortador.desktopapp.service.impl.SearchServiceImpl
import org.nortador.desktopapp.service.impl.ShortcutServiceImpl
import org.nortador.desktopapp.service.impl.TranscriptionModeServiceImpl
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.desktopapp.storage.getOrDefault

// Factory functions that build the desktop app's keyboard, HTTP, auth and
// service components from the Koin scope.

// RCU/Keyboard

private fun createKeyStrokeMapper(scope: Scope, params: ParametersHolder): KeyStrokeToKeyCodeMapper {
    // The product type is read from persisted config when this function runs, not when the module
    // is declared.
    val flavor = scope.get<PersistentConfigDao>().get().productType.getOrDefault()
    return when (flavor) {
        // Only SOLO selects the Solo mapper; every other value that getOrDefault returns falls
        // through to the Nemo mapper.
        ProductType.SOLO -> SoloNativeHookKeyMapper()
        else -> NemoNativeHookKeyMapper()
    }
}

private fun createAppDirs(scope: Scope, params: ParametersHolder): AppDirs {
    // Uses the appdirs library's factory, which picks an AppDirs implementation for the running
    // operating system; the scope is not consulted.
    return AppDirsFactory.getInstance()
}

private fun createRcuButtonProvider(scope: Scope, params: ParametersHolder): RcuButtonProviderImpl {
    return RcuButtonProviderImpl()
}

private fun createPeerIdProvider(scope: Scope, params: ParametersHolder): PeerIdProviderImpl {
    // The config argument is resolved by the type of PeerIdProviderImpl's config parameter.
    return PeerIdProviderImpl(
        config = scope.get()
    )
}

private fun createAuthProvider(scope: Scope, params: ParametersHolder): AuthProviderImpl {
    return AuthProviderImpl()
}

private fun createNativeHookButtonProvider(scope: Scope, params: ParametersHolder): NativeHookButtonProvider {
    // All three arguments come from whatever definitions the scope holds for their parameter
    // types, including the keystroke mapper.
    return NativeHookButtonProvider(
        keyStrokeMapper = scope.get(),
        keyEventDispatcher = scope.get(),
        accessibilityPermissionsRestartReminderUseCase = scope.get()
    )
}

// HTTP

private fun createStageConfig(scope: Scope, params: ParametersHolder): StageConfig {
    // The hostname duration is fixed at one minute. If RegionDao.get() returns null, checkNotNull
    // throws IllegalStateException, so a region must be stored before StageConfig is first
    // resolved.
    return StageConfig(
        webServerHostnameDuration = 1.minutes,
        region = checkNotNull(scope.get<RegionDao>().get())
    )
}

private fun createOAuth2Helper(scope: Scope, params: ParametersHolder): OAuth2Helper {
    // Both arguments are resolved by parameter type, so a config and an HttpClient must both be
    // registered.
    return OAuth2Helper(
        config = scope.get(),
        httpClient = scope.get()
    )
}

private fun createCognitoHelper(scope: Scope, params: ParametersHolder): CognitoHelper {
    return CognitoHelper(
        config = scope.get()
    )
}

private fun createNortadorRestServicesClient(scope: Scope, params: ParametersHolder): NortadorRestServicesClient {
    // HttpClient is named explicitly here; the config and tokenDao arguments are inferred from the
    // constructor.
    return NortadorRestServicesClient(
        httpClient = scope.get<HttpClient>(),
        config = scope.get(),
        tokenDao = scope.get()
    )
}

// Services

private fun createKeyboardService(scope: Scope, params: ParametersHolder): KeyboardServiceImpl {
    // hostOS comes from the static HostOS.hostOs rather than the scope, so injection cannot
    // replace it.
    return KeyboardServiceImpl(
        robot = scope.get(),
        hostOS = HostOS.hostOs,
        stageConfig = scope.get()
    )
}

private fun createShortcutService(scope: Scope, params: ParametersHolder): ShortcutServiceImpl {
    // The error-events dependency is passed twice. scope.inject returns a Lazy that resolves on
    // first access, and SYNCHRONIZED mode makes concurrent first accesses initialise it only once.
    // scope.get resolves it right away.
    return ShortcutServiceImpl(
        shortcutDataDao = scope.get(),
        httpClient = scope.get(),
        observeUserInputErrorEventsLazy = scope.inject(mode = LazyThreadSafetyMode.SYNCHRONIZED),
        observeUserInputErrorEvents = scope.get(),
        wrapper = scope.get(),
        config = scope.get(),
        transcriptionService = scope.get(),
    )
}

/**
 * This asks for NortadorRestServicesClient explicitly by type, so it resolves that client rather
 * than a raw HttpClient.
 */
private fun createSearchService(scope: Scope, params: ParametersHolder): SearchServiceImpl {
    return SearchServiceImpl(
        httpClient = scope.get<NortadorRestServicesClient>()
    )
}

private fun createFeedbackService(scope: Scope, params: ParametersHolder): FeedbackServiceImpl {
    // The httpClient argument resolves to whatever type FeedbackServiceImpl declares for it.
    return FeedbackServiceImpl(httpClient = scope.get())
}

private fun createTranscriptionModeService(scope: Scope, params: ParametersHolder): TranscriptionModeServiceImpl {
    // The client, agent and stageConfig are each resolved by parameter type, so this also depends
    // on a stored region through StageConfig.
    return TranscriptionModeServiceImpl(
        nortadorRestServicesClient = scope.get(),
        agent = scope.get(),
        stageConfig = scope.get()
    )
}

private fun createFeatureFlagsService(scope: Scope, params: ParametersHolder): FeatureFlagsServiceImpl {
    return FeatureFlagsServiceImpl(
        nortadorRestServicesClient = scope.get()
    )
}

private fun createDiagnosticService(scope: Scope, params: ParametersHolder): DiagnosticServiceImpl {
    // Seven observe use cases are resolved in one call, and Koin throws if any of them has no
    // definition in the scope.
    return DiagnosticServiceImpl(
        observeConnectionStateUseCase = scope.get(),
        observeLoginStateUseCase = scope.get(),
        observeDongleConnectionStateUseCase = scope.get(),
        observeBrowserExtensionConnectionStateUseCase = scope.get(),
        observeAccessibilityPermissionsUseCase = scope.get(),
        observeWebServerStartedUseCase = scope.get(),
        observeMicrophonePermissionsStateUseCase = scope.get()
    )
}
