package org.nortador.desktopapp

import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.common.coroutines.DispatcherProvider
import org.nortador.desktopapp.checker.ChromeExtensionChecker
import org.nortador.desktopapp.checker.OriginPermissionChecker
import org.nortador.desktopapp.checker.providers.OriginDongleProvider
import org.nortador.desktopapp.checker.providers.OriginRCUProvider
import org.nortador.desktopapp.checker.providers.OriginSystemProvider
import org.nortador.desktopapp.checker.providers.OriginUserProvider
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.impl.DiceAgent
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.search.ScreenCaptureImpl
import org.nortador.desktopapp.search.ScreenCaptureUseCaseImpl
import org.nortador.desktopapp.service.impl.FirmwareUpdateServiceImpl
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.rcu.FirmwareUpdateManager
import org.nortador.desktopapp.service.rcu.OriginFirmwareUpdateManager
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.FirmwareVersionMetaDataDao
import org.nortador.desktopapp.view.javafx.adapters.OpenMacScreenCaptureSettings
import org.nortador.desktopapp.view.javafx.adapters.OpenScreenCaptureSettingsDummy
import org.nortador.desktopapp.view.javafx.adapters.QuitOrRestartBroadcastUseCaseImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.DiagnosticsRunner
import org.nortador.diagnostics.checkers.DongleChecker
import org.nortador.diagnostics.checkers.DongleProvider
import org.nortador.diagnostics.checkers.NortadorUserChecker
import org.nortador.diagnostics.checkers.NortadorWhitelistChecker
import org.nortador.diagnostics.checkers.RCUChecker
import org.nortador.diagnostics.checkers.RCUProvider
import org.nortador.diagnostics.checkers.SpeedChecker
import org.nortador.diagnostics.checkers.SystemDetailsChecker
import org.nortador.diagnostics.checkers.SystemProvider
import org.nortador.diagnostics.checkers.UserProvider
import org.nortador.diagnostics.network.HttpClientBuilder
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.HideDiceUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenScreenCaptureSettings
import org.nortador.sharedui.viewmodels.usecases.ShowDiceUseCase
import org.nortador.solouihelper.SoloScreenCaptureHelper

/**
 * Each call builds a new IO-dispatcher scope that the service owns. Nothing here cancels it, so
 * its lifetime is tied to whatever holds the service.
 */
private fun Scope.createFirmwareUpdateService(parameters: ParametersHolder): FirmwareUpdateServiceImpl {
    val scope = CoroutineScope(Dispatchers.IO)
    val config = get<StageConfig>()
    val client = get<HttpClient>()
    val dao = get<FirmwareVersionMetaDataDao>()
    return FirmwareUpdateServiceImpl(scope, config, client, dao, get<FirmwareUpdateManager>())
}

private fun Scope.createOriginFirmwareUpdateManager(parameters: ParametersHolder): OriginFirmwareUpdateManager {
    val usbProvider = get<USBProvider>()
    val remoteInfoProvider = get<USBRemoteInfoProvider>()
    // Koin's getProperty without a default throws if "datadir" was never registered, so resolving
    // this manager fails in that case.
    val dataDir = getProperty<String>("datadir")
    return OriginFirmwareUpdateManager(usbProvider, remoteInfoProvider, dataDir, get<FirmwareVersionMetaDataDao>())
}

private fun Scope.createQuitOrRestartBroadcastUseCase(parameters: ParametersHolder): QuitOrRestartBroadcastUseCaseImpl {
    return QuitOrRestartBroadcastUseCaseImpl()
}

private fun Scope.createOriginSystemProvider(parameters: ParametersHolder): OriginSystemProvider {
    val config = get<StageConfig>()
    val service = get<LocalizationService>()
    return OriginSystemProvider(config, service, get<DeviceDataDao>())
}

private fun Scope.createOriginUserProvider(parameters: ParametersHolder): OriginUserProvider {
    val observeConnectionState = get<ObserveConnectionStateUseCase>()
    return OriginUserProvider(observeConnectionState, get<ObserveLoginStateUseCase>())
}

private fun Scope.createOriginRcuProvider(parameters: ParametersHolder): OriginRCUProvider {
    return OriginRCUProvider(get<USBRemoteInfoProvider>())
}

private fun Scope.createOriginDongleProvider(parameters: ParametersHolder): OriginDongleProvider {
    val observeDongleConnectionState = get<ObserveDongleConnectionStateUseCase>()
    return OriginDongleProvider(observeDongleConnectionState, get<USBRemoteInfoProvider>())
}

/**
 * Checkers are handed to the runner in this list order. Reordering the list changes the order the
 * runner receives them.
 */
private fun Scope.createDiagnosticsRunner(parameters: ParametersHolder): DiagnosticsRunner {
    return DiagnosticsRunner(
        listOf<Checker>(
            SystemDetailsChecker(get<SystemProvider>()),
            OriginPermissionChecker(
                get<ObserveAccessibilityPermissionsUseCase>(),
                get<ObserveMicrophonePermissionsStateUseCase>()
            ),
            NortadorWhitelistChecker(get<HttpClientBuilder>()),
            ChromeExtensionChecker(get<ObserveBrowserExtensionConnectionStateUseCase>()),
            SpeedChecker(3000L, 5000L, get<HttpClientBuilder>()),
            NortadorUserChecker(get<UserProvider>()),
            DongleChecker(get<DongleProvider>()),
            RCUChecker(get<RCUProvider>())
        )
    )
}

private fun Scope.createScreenCapture(parameters: ParametersHolder): ScreenCaptureImpl {
    val helper = get<SoloScreenCaptureHelper>()
    return ScreenCaptureImpl(helper, get<CurrentScreenState>(), HostOS)
}

private fun Scope.createSoloScreenCaptureHelper(parameters: ParametersHolder): SoloScreenCaptureHelper {
    // The helper is backed by a native library; failures to load or initialize it are reported.
    try {
        // The helper is returned even when its native interface is invalid, so callers must cope
        // with an unusable helper rather than a null.
        return SoloScreenCaptureHelper().also {
            val ex = it._getInterfaceInstantiationException()
            // This reports only when the interface is invalid and an instantiation exception was
            // recorded. An invalid interface without an exception goes unreported.
            if (!it._isInterfaceValid() && ex != null) {
                reportToSentryWithLogs(ex)
            }
        }
    } catch (ex: UnsatisfiedLinkError) {
        reportToSentryWithLogs(ex)
        throw ex
    }
}

private fun Scope.createScreenCaptureUseCase(parameters: ParametersHolder): ScreenCaptureUseCaseImpl {
    // The lambda resolves LocalizationService and reads the current locale on each call rather
    // than once at construction. This means later locale changes reach the use case.
    return ScreenCaptureUseCaseImpl(
        get<NortadorRestServicesClient>(),
        { get<LocalizationService>().localizationContextFlow.value.locale }
    )
}

private fun Scope.createOpenScreenCaptureSettings(parameters: ParametersHolder): OpenScreenCaptureSettings {
    // Only macOS gets a real settings opener. Every other OS gets the dummy, which is told which
    // OS it stands in for.
    return when (HostOS.getHostOs()) {
        OS.MacOS -> OpenMacScreenCaptureSettings(get<DesktopWrapper>())
        else -> OpenScreenCaptureSettingsDummy(HostOS.getHostOs())
    }
}

private fun Scope.createDiceAgent(parameters: ParametersHolder): DiceAgent {
    val showDice = get<ShowDiceUseCase>()
    val hideDice = get<HideDiceUseCase>()
    val config = get<RemoteConfig>()
    return DiceAgent(
        showDice,
        hideDice,
        config,
        get<DispatcherProvider>(),
        Json { configureDiceAgentJson(this) }
    )
}
