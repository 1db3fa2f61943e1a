/*
 * Declares one Koin module that wires the desktop app's firmware update, diagnostics, screen
 * capture and dice services. Every definition is a single, so each object is built on first lookup
 * and that instance is shared by later lookups in the same container. Arguments come from get()
 * calls resolved by parameter type, plus a datadir property and host OS checks, so the modules and
 * properties they need must be loaded before these objects are first requested.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import org.koin.dsl.module
import org.nortador.desktopapp.checker.ChromeExtensionChecker
import org.nortador.desktopapp.checker.OriginPermissionChecker
import org.nortador.desktopapp.checker.providers.OriginDongleProvider
import org.nortador.desktopapp.checker.providers.OriginProxyConfigurationProvider
import org.nortador.desktopapp.checker.providers.OriginRCUProvider
import org.nortador.desktopapp.checker.providers.OriginSystemProvider
import org.nortador.desktopapp.checker.providers.OriginUserProvider
import org.nortador.desktopapp.coresdk.agent.impl.DiceAgent
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.search.ScreenCaptureImpl
import org.nortador.desktopapp.search.ScreenCaptureUseCaseImpl
import org.nortador.desktopapp.service.impl.FirmwareUpdateServiceImpl
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.rcu.OriginFirmwareUpdateManager
import org.nortador.desktopapp.view.javafx.adapters.OpenMacScreenCaptureSettings
import org.nortador.desktopapp.view.javafx.adapters.OpenScreenCaptureSettingsDummy
import org.nortador.desktopapp.view.javafx.adapters.QuitOrRestartBroadcastUseCaseImpl
import org.nortador.diagnostics.DiagnosticsRunner
import org.nortador.diagnostics.checkers.AWSWhitelistChecker
import org.nortador.diagnostics.checkers.DongleChecker
import org.nortador.diagnostics.checkers.NortadorUserChecker
import org.nortador.diagnostics.checkers.NortadorWhitelistChecker
import org.nortador.diagnostics.checkers.RCUChecker
import org.nortador.diagnostics.checkers.SpeedChecker
import org.nortador.diagnostics.checkers.SystemDetailsChecker
import org.nortador.sharedui.viewmodels.usecases.OpenScreenCaptureSettings
import org.nortador.solouihelper.SoloScreenCaptureHelper

// Koin definitions for firmware updates, diagnostics providers, screen capture and dice.
val desktopAppModule = module {

    single {
        // The IO-dispatched scope is created inside the single block, so the service gets one
        // scope for its lifetime. This service and the update manager both resolve
        // firmwareVersionMetaDataDao from the container.
        FirmwareUpdateServiceImpl(
            coroutineScope = CoroutineScope(Dispatchers.IO),
            stageConfig = get(),
            httpClient = get(),
            firmwareVersionMetaDataDao = get(),
            firmwareUpdateManager = get(),
        )
    }

    single {
        // datadir is a Koin property, not a definition. getProperty without a default throws if
        // the property was never set, which makes creating this manager, and anything that depends
        // on it, fail.
        OriginFirmwareUpdateManager(
            usbProvider = get(),
            usbProviderInfo = get(),
            datadir = getProperty("datadir"),
            firmwareVersionMetaDataDao = get(),
        )
    }

    single { QuitOrRestartBroadcastUseCaseImpl() }

    single {
        OriginSystemProvider(
            stageConfig = get(),
            localizationService = get(),
            deviceDataDao = get(),
        )
    }

    single {
        OriginUserProvider(
            observeConnectionStateUseCase = get(),
            observeLoginStateUseCase = get(),
        )
    }

    single {
        OriginRCUProvider(
            usbProviderInfo = get(),
        )
    }

    single {
        OriginDongleProvider(
            observeDongleConnectionStateUsesCase = get(),
            usbProviderInfo = get(),
        )
    }

    single {
        OriginProxyConfigurationProvider(proxyConfigurationUseCase = get())
    }

    single {
        // The checkers are constructed inline rather than registered, so they exist only inside
        // this runner. The list order is the order in which they are handed to it, and
        // SpeedChecker receives its two thresholds unchanged.
        DiagnosticsRunner(
            checkers = listOf(
                SystemDetailsChecker(systemProvider = get()),
                OriginPermissionChecker(
                    accessibilityPermissionsUseCase = get(),
                    microphonePermissionsUseCase = get(),
                ),
                NortadorWhitelistChecker(internetProxyConfigurationProvider = get()),
                AWSWhitelistChecker(internetProxyConfigurationProvider = get()),
                ChromeExtensionChecker(browserExtensionConnectionUseCase = get()),
                SpeedChecker(
                    pingThreshold = 3000L,
                    speedThresholdMBPS = 5_000L,
                    networkConfigurationProvider = get(),
                ),
                NortadorUserChecker(userProvider = get()),
                DongleChecker(dongleProvider = get()),
                RCUChecker(rcuProvider = get())
            )
        )
    }

    // HostOS is passed positionally after the named arguments.
    single { ScreenCaptureImpl(soloScreenCaptureHelper = get(), currentScreenState = get(), HostOS) }

    single {

        // It fails when the native library can't be loaded, so it is reported to Sentry
        try {
            SoloScreenCaptureHelper().also {
                with(it) {
                    val ex = _getInterfaceInstantiationException()
                    // A helper whose interface is invalid is still returned after reporting. If no
                    // exception was recorded, nothing is reported.
                    if (!_isInterfaceValid() && ex != null) {
                        reportToSentryWithLogs(ex)
                    }
                }
            }
        } catch (e: UnsatisfiedLinkError) {
            reportToSentryWithLogs(e)
            // Rethrowing makes this single's resolution fail, so each dependent lookup also fails
            // instead of receiving a helper.
            throw e
        }
    }

    single {
        // The locale is supplied as a lambda, so LocalizationService is looked up and its current
        // locale is read on each call rather than once at construction. A locale change after
        // startup is therefore seen.
        ScreenCaptureUseCaseImpl(
            get(),
            { get<LocalizationService>().localizationContextFlow.value.locale },
        )
    }

    // This is bound under the interface type, so callers that ask for OpenScreenCaptureSettings
    // receive it. The OS is checked once, at first resolution. On MacOS the opener needs
    // desktopWrapper, and on any other OS the dummy receives the detected OS value.
    single<OpenScreenCaptureSettings> {
        when (HostOS.hostOs) {
            OS.MacOS -> OpenMacScreenCaptureSettings(desktopWrapper = get())
            else -> OpenScreenCaptureSettingsDummy(HostOS.hostOs)
        }
    }

    single {
        // With ignoreUnknownKeys, decoding with this Json skips input fields that the target class
        // does not declare instead of throwing.
        DiceAgent(
            showDiceUseCase = get(),
            hideDiceUseCase = get(),
            remoteConfig = get(),
            dispatcherProvider = get(),
            json = Json { ignoreUnknownKeys = true },
        )
    }

}
