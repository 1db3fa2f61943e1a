/*
 * Builds the desktop app's USB, remote-key handling, HID vendor event, authenticated request and
 * chat components by resolving their dependencies from a Koin scope. Every function takes a Scope
 * and a ParametersHolder, and none of them reads the parameters. The USB pieces form a chain: the
 * USB provider needs the HID vendor events controller, which needs the events processor, which in
 * turn needs a KeyEventDispatcher. The static and remote info providers are read from the resolved
 * USBProvider rather than built on their own.
 */
package org.nortador.desktopapp

import java.nio.file.Path
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.impl.ChatAgent
import org.nortador.desktopapp.coresdk.agent.impl.FeedbackAgent
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIdRecorder
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIds
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.rcu.KeyEventDispatcher
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProvider
import org.nortador.desktopapp.coresdk.rcu.impl.KeyCodesHandlerCache
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventProcessorImpl
import org.nortador.desktopapp.coresdk.rcu.impl.LongPressService
import org.nortador.desktopapp.coresdk.usb.NortadorDeviceRegistry
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsController
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsProcessor
import org.nortador.desktopapp.coresdk.usb.impl.DefaultUSBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.impl.NortadorDeviceRegistryImpl
import org.nortador.desktopapp.coresdk.usb.impl.USBProviderImpl
import org.nortador.desktopapp.coresdk.usb.impl.WindowsUSBDriverInstaller
import org.nortador.desktopapp.dataplatform.DataPlatformEvents
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.awaitAccessToken

// Koin definition bodies that create USB, remote-key, HID, request
// and chat instances from a scope.
private fun usbProviderImpl(scope: Scope, it: ParametersHolder) = USBProviderImpl(
    scope.get<PeerIdProvider>(),
    scope.get<DeviceDataDao>(),
    scope.get<USBDriverInstaller>(),
    scope.get<NortadorDeviceRegistry>(),
    scope.get<HidVendorEventsController>(),
    scope.get<DataPlatformEvents>()
)

/**
 * Returns the provider held by the USBProvider that the scope resolves, so it comes from that
 * object rather than from a separate construction.
 */
private fun usbStaticRemoteInfoProvider(scope: Scope, it: ParametersHolder): USBStaticRemoteInfoProvider =
    scope.get<USBProvider>().usbStaticRemoteInfoProvider

private fun usbRemoteInfoProvider(scope: Scope, it: ParametersHolder): USBRemoteInfoProvider =
    scope.get<USBProvider>().usbRemoteInfoProvider

/**
 * The registry receives only the applicationConfig part of the resolved StageConfig.
 */
private fun nortadorDeviceRegistryImpl(scope: Scope, it: ParametersHolder) =
    NortadorDeviceRegistryImpl(scope.get<StageConfig>().applicationConfig)

/**
 * Chooses the installer from the host OS: Windows gets the Windows installer with two directories,
 * and any other OS gets the default installer with no arguments.
 */
private fun usbDriverInstaller(scope: Scope, it: ParametersHolder): USBDriverInstaller {
    val hostOs = HostOS.hostOs
    return when {
        hostOs == OS.Windows -> {
            // Requires the "datadir" Koin property. For a datadir of "data", logs resolve to the
            // absolute form of "data/logs", while the driver directory below is the absolute form
            // of "data" itself.
            val logDirectory = scope.getProperty<String>("datadir").let(Path::of).resolve("logs").toAbsolutePath().toString()
            val driversDirectory = scope.getProperty<String>("datadir").let(Path::of).toAbsolutePath().toString()
            WindowsUSBDriverInstaller(logDirectory, driversDirectory)
        }
        else -> DefaultUSBDriverInstaller()
    }
}

/**
 * Has no dependencies, so the key event processor built below receives whatever LongPressService
 * this scope resolves.
 */
private fun longPressService(scope: Scope, it: ParametersHolder) = LongPressService()

/**
 * getAll gathers every DesktopAppAgent definition the scope can see, so the cache is built over
 * all registered agents alongside the remote config.
 */
private fun keyCodesHandlerCache(scope: Scope, it: ParametersHolder) =
    KeyCodesHandlerCache(scope.getAll<DesktopAppAgent>(), scope.get<RemoteConfig>())

private fun keyEventProcessorImpl(scope: Scope, it: ParametersHolder) = KeyEventProcessorImpl(
    scope.get<RcuButtonProvider>(),
    scope.get<KeyCodesHandlerCache>(),
    scope.get<AgentRepository>(),
    scope.get<UserGesturesAgent>(),
    scope.get<FeedbackAgent>(),
    scope.get<PeerIdProvider>(),
    scope.get<DeviceDataDao>(),
    scope.get<LongPressService>()
)

/**
 * The processor forwards to the KeyEventDispatcher resolved from the scope, linking HID vendor
 * events to key handling.
 */
private fun hidVendorEventsProcessor(scope: Scope, it: ParametersHolder) = HidVendorEventsProcessor(
    scope.get<KeyEventDispatcher>()
)

/**
 * Shares the PeerIdProvider, registry and DeviceDataDao types with the USB provider above, and
 * wraps the HID events processor.
 */
private fun hidVendorEventsController(scope: Scope, it: ParametersHolder) = HidVendorEventsController(
    scope.get<PeerIdProvider>(),
    scope.get<NortadorDeviceRegistry>(),
    scope.get<DeviceDataDao>(),
    scope.get<HidVendorEventsProcessor>()
)

/**
 * The use case and config are resolved once, when this factory runs, and are captured by the
 * returned suspend extension lambda that configures a RequestBuilder.
 */
private fun requestBuilderFactory(scope: Scope, it: ParametersHolder): suspend RequestBuilder.() -> Unit {
    val observeLoginStateUseCase = scope.get<ObserveLoginStateUseCase>()
    val config = scope.get<StageConfig>()
    return {
        // The token is awaited on each call of the lambda, not at factory time, so every request
        // built with it uses the token current at that moment.
        val token = observeLoginStateUseCase.awaitAccessToken()
        addHeader("authorization", "Bearer $token")
        // The target URL comes from the environment section of the stage config.
        url(config.environmentConfig.cloudUrl)
    }
}

private fun questionRequestIds(scope: Scope, it: ParametersHolder) = QuestionRequestIds()

/**
 * The recorder wraps the QuestionRequestIds instance that the scope resolves.
 */
private fun questionRequestIdRecorder(scope: Scope, it: ParametersHolder) = QuestionRequestIdRecorder(
    scope.get<QuestionRequestIds>()
)

/**
 * Seven dependencies are resolved into locals and then passed in constructor order. That order
 * puts sender before service and state, which differs from the order they are resolved in.
 */
private fun chatAgent(scope: Scope, it: ParametersHolder): ChatAgent {
    val config = scope.get<StageConfig>()
    val service = scope.get<BrowserApplicationService>()
    val state = scope.get<BrowserConnectionState>()
    val sender = scope.get<BrowserSender>()
    val client = scope.get<NortadorRestServicesClient>()
    val player = scope.get<TextToSpeechPlayer>()
    val events = scope.get<DataPlatformEvents>()
    return ChatAgent(
        config,
        sender,
        service,
        state,
        client,
        player,
        events
    )
}
