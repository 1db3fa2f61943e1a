/*
 * Declares the desktop app's Koin dependency graph. Each service is registered as one shared
 * instance, and its constructor arguments are resolved from the same graph by type through get().
 * Two bindings pick their implementation from the host operating system when they are created. Two
 * services receive Lazy handles through inject(), so those dependencies are looked up on first use
 * rather than when the service is built. Koin creates these singletons lazily on first request, so
 * a failing definition only shows up when something asks for it or for a service that depends on
 * it.
 */
package org.nortador.desktopapp

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.dsl.module
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.CognitoHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.RCUConnectionCheckService
import org.nortador.desktopapp.service.impl.BaseRestartFunction
import org.nortador.desktopapp.service.impl.DiagnosticServiceImpl
import org.nortador.desktopapp.service.impl.DummyRCUConnectionCheckServiceImpl
import org.nortador.desktopapp.service.impl.FeatureFlagsServiceImpl
import org.nortador.desktopapp.service.impl.FeedbackServiceImpl
import org.nortador.desktopapp.service.impl.KeyboardServiceImpl
import org.nortador.desktopapp.service.impl.MacRestartFunction
import org.nortador.desktopapp.service.impl.MsixInstallationInformationImpl
import org.nortador.desktopapp.service.impl.RCUServiceImpl
import org.nortador.desktopapp.service.impl.RestartFunctionNotificationDecorator
import org.nortador.desktopapp.service.impl.SearchServiceImpl
import org.nortador.desktopapp.service.impl.ShortcutServiceImpl
import org.nortador.desktopapp.service.impl.TranscriptionModeServiceImpl
import org.nortador.desktopapp.service.impl.TranscriptionServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRCUConnectionCheckServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRestartFunction
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase

/**
 * Marked internal, so only code in this module can load it. Every get() below must be met by this
 * or another loaded module, or resolution fails at runtime.
 */
internal val desktopAppModule =
    module {
        // Services
        single {
            // The region is read once, when the singleton is created. If RegionDao returns null,
            // construction throws, and every service that depends on StageConfig fails with it. A
            // region stored later is not seen by this cached instance.
            StageConfig(
                1.toDuration(DurationUnit.MINUTES),
                get<RegionDao>().get()
                    ?: throw IllegalStateException("Required value was null."),
            )
        }
        single { OAuth2Helper(get(), get()) }
        single { CognitoHelper(get()) }
        single { NortadorRestServicesClient(get(), get(), get()) }
        // The host OS comes straight from HostOS rather than from the graph.
        single { KeyboardServiceImpl(get(), HostOS.hostOs, get()) }
        single {
            // The third argument is a Lazy from inject() and is resolved on first access, unlike
            // the six get() calls, which resolve while this singleton is built.
            ShortcutServiceImpl(
                get(),
                get(),
                inject(),
                get(),
                get(),
                get(),
                get(),
            )
        }
        single { SearchServiceImpl(get()) }
        single { FeedbackServiceImpl(get()) }
        single { TranscriptionModeServiceImpl(get(), get(), get()) }
        single { FeatureFlagsServiceImpl(get()) }
        single {
            // Explicit type arguments make each lookup name its use case directly instead of
            // relying on inference from the constructor.
            DiagnosticServiceImpl(
                get<ObserveConnectionStateUseCase>(),
                get<ObserveLoginStateUseCase>(),
                get<ObserveDongleConnectionStateUseCase>(),
                get<ObserveBrowserExtensionConnectionStateUseCase>(),
                get<ObserveAccessibilityPermissionsUseCase>(),
                get<ObserveWebServerStartedUseCase>(),
                get<ObserveMicrophonePermissionsStateUseCase>(),
            )
        }
        single { RCUServiceImpl(get()) }
        // The dependency is passed as a Lazy, so it is resolved only when the service first uses
        // it.
        single { TranscriptionServiceImpl(inject()) }
        // Bound to the interface type, so callers must request RCUConnectionCheckService, not an
        // implementation class.
        single<RCUConnectionCheckService> {
            // Only Windows gets a working check. MacOS and any other host, such as Linux through
            // the else branch, get the dummy.
            when (HostOS.hostOs) {
                OS.MacOS -> {
                    DummyRCUConnectionCheckServiceImpl()
                }

                OS.Windows -> {
                    // A new CoroutineScope on Dispatchers.Default is created once, together with
                    // this singleton, and handed to the service.
                    WindowsRCUConnectionCheckServiceImpl(
                        get(),
                        get(),
                        CoroutineScope(Dispatchers.Default),
                    )
                }

                else -> {
                    DummyRCUConnectionCheckServiceImpl()
                }
            }
        }
        // The OS-specific restart function is wrapped in the notification decorator. Only the
        // decorator type is registered, so the bare restart function cannot be requested on its
        // own.
        single<RestartFunctionNotificationDecorator> {
            RestartFunctionNotificationDecorator(
                when (HostOS.hostOs) {
                    OS.MacOS -> MacRestartFunction(get())
                    OS.Windows -> WindowsRestartFunction(get())
                    else -> BaseRestartFunction(get())
                },
                get(),
            )
        }

        // Suppresses the IDE spell checker for the definition below.
        @Suppress("SpellCheckingInspection")
        single {
            MsixInstallationInformationImpl()
        }
    }
