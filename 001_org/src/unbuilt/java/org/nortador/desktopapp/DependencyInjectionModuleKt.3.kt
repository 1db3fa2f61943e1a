package org.nortador.desktopapp

import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.absolutePathString
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.impl.FeedbackAgent
import org.nortador.desktopapp.coresdk.agent.impl.HelpAgent
import org.nortador.desktopapp.coresdk.agent.impl.OverlayAgent
import org.nortador.desktopapp.coresdk.agent.impl.RoutineClientAgent
import org.nortador.desktopapp.coresdk.agent.impl.TranscriptionModeAgent
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.desktopapp.coresdk.rcu.impl.KeyCodesHandlerCache
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventProcessorImpl
import org.nortador.desktopapp.coresdk.rcu.impl.LongPressService
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsProcessor
import org.nortador.desktopapp.coresdk.usb.impl.DefaultUSBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.impl.NortadorDeviceRegistryImpl
import org.nortador.desktopapp.coresdk.usb.impl.USBProviderImpl
import org.nortador.desktopapp.coresdk.usb.impl.WindowsUSBDriverInstaller
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase

/**
 * inject() yields a Lazy, so rcuDisconnectedTelemetry is resolved on first use, not when the agent
 * is built.
 */
private fun createUserGesturesAgent(scope: Scope, params: ParametersHolder) = UserGesturesAgent(
    service = scope.get(),
    config = scope.get(),
    hostOS = HostOS.hostOs,
    rcuDisconnectedTelemetry = scope.inject(),
)

private fun createOverlayAgent(scope: Scope, params: ParametersHolder) = OverlayAgent(
    userGesturesAgent = scope.get(),
    observeWidgetCommandsUseCase = scope.get<ObserveWidgetCommandsUseCase>(),
)

private fun createFeedbackAgent(scope: Scope, params: ParametersHolder) = FeedbackAgent(
    service = scope.get(),
    config = scope.get(),
)

/**
 * Both injected dependencies resolve on first use, while service and remoteConfig must resolve
 * when the agent is built.
 */
private fun createTranscriptionModeAgent(scope: Scope, params: ParametersHolder) = TranscriptionModeAgent(
    service = scope.get(),
    statusModelLanguageChanger = scope.inject(),
    rcuDisconnectedTelemetry = scope.inject(),
    remoteConfig = scope.get(),
)

private fun createHelpAgent(scope: Scope, params: ParametersHolder) = HelpAgent(
    config = scope.get(),
    internalBrowserAgent = scope.get(),
    nortadorRestServicesClient = scope.get(),
    platformWrapper = scope.get(),
)

private fun createRoutineClientAgent(scope: Scope, params: ParametersHolder) = RoutineClientAgent(
    service = scope.get(),
    config = scope.get(),
)

private fun createUsbProviderImpl(scope: Scope, params: ParametersHolder) = USBProviderImpl(
    peerIdProvider = scope.get(),
    deviceDataDao = scope.get(),
    usbDriverInstaller = scope.get(),
    nortadorDeviceRegistry = scope.get(),
    hidVendorEventsController = scope.get(),
    dataPlatformEvents = scope.get(),
)

/**
 * Read from the resolved USBProvider, so this provider exists only once USBProvider can be built.
 */
private fun createUsbStaticRemoteInfoProvider(scope: Scope, params: ParametersHolder) =
    scope.get<USBProvider>().usbStaticRemoteInfoProvider

/**
 * Read from the resolved USBProvider, like the static info provider.
 */
private fun createUsbRemoteInfoProvider(scope: Scope, params: ParametersHolder) =
    scope.get<USBProvider>().usbRemoteInfoProvider

private fun createNortadorDeviceRegistryImpl(scope: Scope, params: ParametersHolder) =
    NortadorDeviceRegistryImpl(applicationConfig = scope.get<StageConfig>().applicationConfig)

/**
 * Only Windows gets an installer built from file paths. Every other host gets
 * DefaultUSBDriverInstaller with no arguments.
 */
private fun createUsbDriverInstaller(scope: Scope, params: ParametersHolder): USBDriverInstaller =
    when (HostOS.hostOs) {
        OS.Windows -> {
            // Needs the "datadir" Koin property, which getProperty throws on if it is missing.
            // Logs go one level below it: "C:\data" gives "C:\data\logs".
            val logDirectory: Path = Paths.get(scope.getProperty<String>("datadir"), "logs")
            // The driver directory is the data directory itself, not a subfolder.
            val usbDriversDirectory: Path = Paths.get(scope.getProperty<String>("datadir"))

            WindowsUSBDriverInstaller(
                logDirectory.absolutePathString(),
                usbDriversDirectory.absolutePathString(),
            )
        }
        else -> DefaultUSBDriverInstaller()
    }

private fun createLongPressService(scope: Scope, params: ParametersHolder) =
    LongPressService()

/**
 * getAll gathers every definition bound to DesktopAppAgent at the moment the cache is created.
 */
private fun createKeyCodesHandlerCache(scope: Scope, params: ParametersHolder) =
    KeyCodesHandlerCache(
        desktopAppAgents = scope.getAll<DesktopAppAgent>(),
        remoteConfig = scope.get(),
    )

/**
 * The explicit type arguments ask for the concrete agent types.
 */
private fun createKeyEventProcessorImpl(scope: Scope, params: ParametersHolder): KeyEventProcessorImpl =
    KeyEventProcessorImpl(
        rcuButtonProvider = scope.get(),
        keyCodesHandlerCache = scope.get(),
        agentRepository = scope.get(),
        userGesturesAgent = scope.get<UserGesturesAgent>(),
        feedbackAgent = scope.get<FeedbackAgent>(),
        peerIdProvider = scope.get(),
        deviceDataDao = scope.get(),
        longPressService = scope.get(),
    )

private fun createHidVendorEventsProcessor(scope: Scope, params: ParametersHolder) =
    HidVendorEventsProcessor(keyEventDispatcher = scope.get())
