package org.nortador.desktopapp

import kotlin.lazy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.koin.dsl.module
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.RCUConnectionCheckService
import org.nortador.desktopapp.service.UpdateServiceCompanion
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.applications.BaseBrowserApplication
import org.nortador.desktopapp.service.browser.applications.ChromeBrowserApplication
import org.nortador.desktopapp.service.browser.applications.ChromiumBrowserApplication
import org.nortador.desktopapp.service.browser.applications.EdgeBrowserApplication
import org.nortador.desktopapp.service.browser.impl.BrowserLookupImpl
import org.nortador.desktopapp.service.browser.impl.BrowserSetForegroundServiceImpl
import org.nortador.desktopapp.service.impl.BaseRestartFunction
import org.nortador.desktopapp.service.impl.DiagnosticServiceImpl
import org.nortador.desktopapp.service.impl.DummyRCUConnectionCheckServiceImpl
import org.nortador.desktopapp.service.impl.FeatureFlagsServiceImpl
import org.nortador.desktopapp.service.impl.MacRestartFunction
import org.nortador.desktopapp.service.impl.MsixInstallationInformationImpl
import org.nortador.desktopapp.service.impl.RCUServiceImpl
import org.nortador.desktopapp.service.impl.RestartFunctionNotificationDecorator
import org.nortador.desktopapp.service.impl.TranscriptionModeServiceImpl
import org.nortador.desktopapp.service.impl.TranscriptionServiceImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionConveyorNativeImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionDummyImpl
import org.nortador.desktopapp.service.impl.UpdateServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRCUConnectionCheckServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRestartFunction
import org.nortador.desktopapp.storage.modernimpl.BrowserApplicationConfigDaoImpl
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase

val desktopAppModule = module {
    single { TranscriptionModeServiceImpl(get(), get(), get()) }

    single { FeatureFlagsServiceImpl(get()) }

    single {
        DiagnosticServiceImpl(
            observeConnectionStateUseCase = get(),
            observeLoginStateUseCase = get(),
            observeDongleConnectionStateUseCase = get(),
            observeBrowserExtensionUseCase = get(),
            observeAccessibilityPermissionsUseCase = get(),
            observeWebServerStartedUseCase = get(),
            observeMicrophonePermissionsUseCase = get(),
        )
    }

    single {
        RCUServiceImpl(
            usbProvider = get<USBProvider>()
        )
    }

    single {
        TranscriptionServiceImpl(
            logger = inject()
        )
    }

    // Only Windows gets a real check. macOS and any other OS get the dummy implementation.
    single<RCUConnectionCheckService> {
        // HostOS.hostOs is read when the singleton is first requested, not when the module is
        // declared.
        when (HostOS.hostOs) {
            OS.MacOS -> DummyRCUConnectionCheckServiceImpl()
            OS.Windows -> WindowsRCUConnectionCheckServiceImpl(
                usbProvider = get<USBProvider>(),
                observeDongleConnectionStateUseCase = get(),
                delegateScope = CoroutineScope(Dispatchers.Default)
            )
            else -> DummyRCUConnectionCheckServiceImpl()
        }
    }

    single {
        when (HostOS.hostOs) {
            OS.MacOS -> MacRestartFunction(get())
            OS.Windows -> WindowsRestartFunction(get())
            else -> BaseRestartFunction(get())
        }.let { RestartFunctionNotificationDecorator(it, get<QuitOrRestartBroadcastUseCase>()) }
    }

    single {
        MsixInstallationInformationImpl()
    }

    single<UpdateServiceCompanion> {
        // This when has no else branch, so these three cases must cover every OS value. Adding an
        // OS value stops this from compiling until a branch is added here.
        when (HostOS.hostOs) {
            OS.MacOS -> UpdateServiceCompanionConveyorNativeImpl(hasUpdateInfoMethod = true)
            OS.Windows -> UpdateServiceCompanionConveyorNativeImpl(
                hasUpdateInfoMethod = false,
                isMsix = lazy {
                    // runBlocking holds the calling thread until the MSIX check finishes. Being
                    // inside lazy, it runs only on the first read of isMsix, and later reads reuse
                    // that result.
                    runBlocking {
                        get<MsixInstallationInformationImpl>().isWindowsUpdateConveyorEnabled()
                    }
                }
            )
            OS.Linux -> UpdateServiceCompanionDummyImpl()
        }
    }

    single {
        UpdateServiceImpl(
            stageConfig = get(),
            httpClient = get(),
            restartFunction = get(),
            appVersionMetaDataDao = get(),
            companion = get(),
        )
    }

    single {
        val browsers = listOf<BaseBrowserApplication>(
            ChromeBrowserApplication(get(), HostOS.hostOs),
            ChromiumBrowserApplication(get(), HostOS.hostOs),
            EdgeBrowserApplication(get(), HostOS.hostOs),
        )
        BrowserApplications(browsers)
    }

    single {
        BrowserSetForegroundServiceImpl(
            hostOS = HostOS.hostOs,
            applications = get<BrowserApplications>(),
            browserApplicationService = get(),
        )
    }
    single { BrowserApplicationConfigDaoImpl(storage = get()) }
    single { BrowserLookupImpl(browserApplications = get(), hostOS = HostOS.hostOs) }
}
