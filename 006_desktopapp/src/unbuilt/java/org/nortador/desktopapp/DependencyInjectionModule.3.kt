/*
 * Wires the desktop app's singletons into one Koin module. Each definition hands its resolving
 * Scope to a private factory function, which builds the instance and fills constructor arguments
 * by type through scope.get(). Koin builds a single on its first request and reuses it afterwards,
 * so dependencies are built on demand rather than in the order they are declared. Two factories
 * read stored data while they build: the key mapper depends on the saved product type, and the
 * stage config requires a saved region.
 */
package org.nortador.desktopapp

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import net.harawata.appdirs.AppDirsFactory
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module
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
import org.nortador.desktopapp.service.TranscriptionService
import org.nortador.desktopapp.service.impl.DiagnosticServiceImpl
import org.nortador.desktopapp.service.impl.FeatureFlagsServiceImpl
import org.nortador.desktopapp.service.impl.FeedbackServiceImpl
import org.nortador.desktopapp.service.impl.KeyboardServiceImpl
import org.nortador.desktopapp.service.impl.RCUServiceImpl
import org.nortador.desktopapp.service.impl.SearchServiceImpl
import org.nortador.desktopapp.service.impl.ShortcutServiceImpl
import org.nortador.desktopapp.service.impl.TranscriptionModeServiceImpl
import org.nortador.desktopapp.service.impl.TranscriptionServiceImpl
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.desktopapp.storage.getOrDefault

internal val desktopAppModule = module {
    single { keyStrokeToKeyCodeMapper(this) }
    single { appDirs(this) }
    single { rcuButtonProvider(this) }
    single { peerIdProvider(this) }
    single { authProvider(this) }
    single { nativeHookButtonProvider(this) }
    single { stageConfig(this) }
    single { oAuth2Helper(this) }
    single { cognitoHelper(this) }
    single { nortadorRestServicesClient(this) }
    single { keyboardService(this) }
    single { shortcutService(this) }
    single { searchService(this) }
    single { feedbackService(this) }
    single { transcriptionModeService(this) }
    single { featureFlagsService(this) }
    single { diagnosticService(this) }
    single { rcuService(this) }
    // bind also registers this instance under the TranscriptionService interface, so callers
    // asking for the interface get the same singleton as callers asking for the implementation.
    single { transcriptionService(this) } bind TranscriptionService::class
}

/**
 * Reads the persisted config once, when the mapper is first built. SOLO gets the Solo mapper, and
 * every other value, including whatever getOrDefault returns when nothing is saved, gets the Nemo
 * mapper. Because the mapper is a single, a later change of product type does not replace it.
 */
private fun keyStrokeToKeyCodeMapper(scope: Scope): KeyStrokeToKeyCodeMapper {
    return when (scope.get<PersistentConfigDao>().get().productType.getOrDefault()) {
        ProductType.SOLO -> SoloNativeHookKeyMapper()
        else -> NemoNativeHookKeyMapper()
    }
}

private fun appDirs(scope: Scope) = AppDirsFactory.getInstance()

/**
 * All three arguments are matched by their parameter types, so each one needs a definition in a
 * loaded module, or resolution throws.
 */
private fun nativeHookButtonProvider(scope: Scope) = NativeHookButtonProvider(
    scope.get(),
    scope.get(),
    scope.get()
)

private fun rcuButtonProvider(scope: Scope) = RcuButtonProviderImpl()

private fun peerIdProvider(scope: Scope) = PeerIdProviderImpl(scope.get())

private fun authProvider(scope: Scope) = AuthProviderImpl()

/**
 * checkNotNull throws IllegalStateException when no region is stored. Resolving StageConfig, or
 * anything built from it, fails until a region exists.
 */
private fun stageConfig(scope: Scope) =
    StageConfig(1.toDuration(DurationUnit.MINUTES), checkNotNull(scope.get<RegionDao>().get()))

private fun oAuth2Helper(scope: Scope) = OAuth2Helper(scope.get(), scope.get())

private fun cognitoHelper(scope: Scope) = CognitoHelper(scope.get())

private fun nortadorRestServicesClient(scope: Scope) = NortadorRestServicesClient(scope.get(), scope.get(), scope.get())

/**
 * The host OS is passed straight from HostOS rather than taken from the container.
 */
private fun keyboardService(scope: Scope) = KeyboardServiceImpl(scope.get(), HostOS.hostOs, scope.get())

/**
 * The third argument uses scope.inject(), a Lazy that resolves on first access instead of during
 * construction. This lets that dependency be created after this service.
 */
private fun shortcutService(scope: Scope) =
    ShortcutServiceImpl(
        scope.get(),
        scope.get(),
        scope.inject(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
    )

private fun searchService(scope: Scope) = SearchServiceImpl(scope.get())

private fun feedbackService(scope: Scope) = FeedbackServiceImpl(scope.get())

private fun transcriptionModeService(scope: Scope) =
    TranscriptionModeServiceImpl(
        scope.get(),
        scope.get(),
        scope.get(),
    )

private fun featureFlagsService(scope: Scope) = FeatureFlagsServiceImpl(scope.get())

/**
 * Named arguments tie each of the seven observer use cases to its parameter. Every one of them
 * must be resolvable when this service is first requested.
 */
private fun diagnosticService(scope: Scope) = DiagnosticServiceImpl(
    observeConnectionStateUseCase = scope.get(),
    observeLoginStateUseCase = scope.get(),
    observeDongleConnectionStateUseCase = scope.get(),
    observeBrowserExtensionConnectionStateUseCase = scope.get(),
    observeAccessibilityPermissionsUseCase = scope.get(),
    observeWebServerStartedUseCase = scope.get(),
    observeMicrophonePermissionsStateUseCase = scope.get(),
)

private fun rcuService(scope: Scope) = RCUServiceImpl(scope.get())

/**
 * The constructor receives a Lazy, so its dependency is looked up only when first used.
 */
private fun transcriptionService(scope: Scope) = TranscriptionServiceImpl(scope.inject())
