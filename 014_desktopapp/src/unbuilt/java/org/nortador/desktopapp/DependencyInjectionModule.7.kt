/*
 * Factory functions for a Koin scope that build the desktop app's USB stack, remote-control key
 * handling, HID vendor event handling, cloud request setup and chat agent. Each factory pulls its
 * collaborators from the scope with get() or getAll(), so those definitions must be resolvable in
 * the same scope when the factory runs, and none of them reads its ParametersHolder. The USB
 * pieces chain together: the provider takes the driver installer, the device registry and the HID
 * vendor events controller, and that controller in turn takes a processor built on the key event
 * dispatcher. The two remote-info providers are not constructed here but are read off the resolved
 * USBProvider.
 */
package org.nortador.desktopapp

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

/**
 * Resolving the HID vendor events controller here also resolves, through its own factory below,
 * the device registry, the DAO and the HID processor.
 */
private fun Scope.createUsbProvider(params: ParametersHolder): USBProviderImpl {
    return USBProviderImpl(
        peerIdProvider = get(),
        deviceDataDAO = get(),
        usbDriverInstaller = get(),
        deviceRegistry = get(),
        hidVendorEventsController = get(),
        dataPlatformEvents = get(),
    )
}

/**
 * Delegates to the usbStaticRemoteInfoProvider property of whatever USBProvider the scope
 * resolves, so no separate instance is constructed here.
 */
private fun Scope.createUsbStaticRemoteInfoProvider(parametersHolder: ParametersHolder): USBStaticRemoteInfoProvider {
    return get<USBProvider>().usbStaticRemoteInfoProvider
}

/**
 * Same delegation as above, for the usbRemoteInfoProvider property.
 */
private fun Scope.createUsbRemoteInfoProvider(parametersHolder: ParametersHolder): USBRemoteInfoProvider {
    return get<USBProvider>().usbRemoteInfoProvider
}

/**
 * The registry receives only the applicationConfig part of StageConfig, not the whole stage
 * config.
 */
private fun Scope.createNortadorDeviceRegistry(parametersHolder: ParametersHolder): NortadorDeviceRegistryImpl {
    return NortadorDeviceRegistryImpl(get<StageConfig>().applicationConfig)
}

// Windows needs its own driver installer; every other OS uses the default one.
private fun Scope.createUsbDriverInstaller(parametersHolder: ParametersHolder): USBDriverInstaller {
    // The OS check runs each time this factory is invoked. Any value other than OS.Windows falls
    // through to DefaultUSBDriverInstaller.
    return when (HostOS.hostOs) {
        OS.Windows -> WindowsUSBDriverInstaller()
        else -> DefaultUSBDriverInstaller()
    }
}

private fun Scope.createLongPressService(parametersHolder: ParametersHolder): LongPressService {
    return LongPressService()
}

private fun Scope.createKeyCodesHandlerCache(params: ParametersHolder): KeyCodesHandlerCache {
    return KeyCodesHandlerCache(
        actions = getAll<DesktopAppAgent>(),
        remoteConfig = get<RemoteConfig>(),
    )
}

private fun Scope.createKeyEventProcessor(params: ParametersHolder): KeyEventProcessorImpl {
    // LongPressService is passed as the long-press post-processor. UserGesturesAgent and
    // FeedbackAgent are resolved by their own types, separately from the getAll list that feeds
    // the cache.
    return KeyEventProcessorImpl(
        rcuButtonProvider = get<RcuButtonProvider>(),
        keyCodesHandlerCache = get<KeyCodesHandlerCache>(),
        agentRepository = get<AgentRepository>(),
        userGesturesAgent = get<UserGesturesAgent>(),
        feedbackAgent = get<FeedbackAgent>(),
        peerIdProvider = get<PeerIdProvider>(),
        deviceDataDAO = get<DeviceDataDao>(),
        rcuLongPressPostProcessor = get<LongPressService>()
    )
}

private fun Scope.createHidVendorEventsProcessor(parametersHolder: ParametersHolder): HidVendorEventsProcessor {
    return HidVendorEventsProcessor(
        keyEventDispatcher = get<KeyEventDispatcher>()
    )
}

private fun Scope.createHidVendorEventsController(parametersHolder: ParametersHolder): HidVendorEventsController {
    return HidVendorEventsController(
        peerIdProvider = get<PeerIdProvider>(),
        deviceRegistry = get<NortadorDeviceRegistry>(),
        deviceDataDAO = get<DeviceDataDao>(),
        processor = get<HidVendorEventsProcessor>()
    )
}

// Adds the user's bearer token and the cloud URL to each cloud request.
private fun Scope.createRequestBuilder(params: ParametersHolder): suspend (RequestBuilder) -> Unit {
    // Both dependencies are resolved once, when the lambda is built, and captured. Only the token
    // lookup below runs per request.
    val observeLoginState = get<ObserveLoginStateUseCase>()
    val config = get<StageConfig>()
    return { request ->
        val accessToken = observeLoginState.awaitAccessToken()
        request.addHeader("authorization", "Bearer $accessToken")
        // The URL comes from environmentConfig, whereas the device registry is built from
        // applicationConfig.
        request.url(config.environmentConfig.cloudUrl)
        Unit
    }
}

private fun Scope.createQuestionRequestIds(params: ParametersHolder): QuestionRequestIds {
    return QuestionRequestIds()
}

private fun Scope.createQuestionRequestIdRecorder(params: ParametersHolder): QuestionRequestIdRecorder {
    return QuestionRequestIdRecorder(
        questionRequestIds = get<QuestionRequestIds>()
    )
}

private fun Scope.createChatAgent(params: ParametersHolder): ChatAgent {
    return ChatAgent(
        applicationConfig = get<StageConfig>(),
        browserApplicationService = get<BrowserApplicationService>(),
        browserConnectionState = get<BrowserConnectionState>(),
        browserSender = get<BrowserSender>(),
        nortadorRestServicesClient = get<NortadorRestServicesClient>(),
        textToSpeechPlayer = get<TextToSpeechPlayer>(),
        dataPlatformEvents = get<DataPlatformEvents>(),
    )
}
