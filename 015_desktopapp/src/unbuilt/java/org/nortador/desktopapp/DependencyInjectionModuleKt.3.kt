/*
 * Private Koin factory functions, each building one desktop-app object from dependencies resolved
 * out of the current Scope with get. The HID path forms a chain: the USB provider needs the vendor
 * events controller, which needs the events processor, which needs the key event dispatcher. Koin
 * resolves these on demand, so a cycle between definitions fails only when one of them is first
 * requested. The info providers are read from the resolved USB provider instead of being
 * constructed here, and the request builder factory returns a suspending lambda that is applied to
 * each cloud request.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.FeedbackAgent
import org.nortador.desktopapp.coresdk.agent.impl.HelpAgent
import org.nortador.desktopapp.coresdk.agent.impl.RoutineClientAgent
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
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
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.awaitAccessToken

/**
 * Builds the help agent from the stage config, the internal browser agent, the REST client and the
 * desktop wrapper.
 */
private fun Scope.createHelpAgent(it: ParametersHolder) = HelpAgent(
    get<StageConfig>(),
    get<InternalBrowserAgent>(),
    get<NortadorRestServicesClient>(),
    get<DesktopWrapper>()
)

/**
 * Builds the routine client agent from the shortcut service and the stage config.
 */
private fun Scope.createRoutineClientAgent(it: ParametersHolder) = RoutineClientAgent(
    get<ShortcutService>(),
    get<StageConfig>()
)

/**
 * region HID stuff
 */
private fun Scope.createUsbProviderImpl(it: ParametersHolder) = USBProviderImpl(
    get<PeerIdProvider>(),
    get<DeviceDataDao>(),
    get<USBDriverInstaller>(),
    get<NortadorDeviceRegistry>(),
    get<HidVendorEventsController>(),
    get<DataPlatformEvents>()
)

/**
 * Resolving this resolves the USB provider and its whole dependency chain, then returns that
 * provider's static info object.
 */
private fun Scope.createUsbStaticRemoteInfoProvider(it: ParametersHolder): USBStaticRemoteInfoProvider =
    get<USBProvider>().usbStaticRemoteInfoProvider

/**
 * Returns the remote info object held by the same resolved USB provider.
 */
private fun Scope.createUsbRemoteInfoProvider(it: ParametersHolder): USBRemoteInfoProvider =
    get<USBProvider>().usbRemoteInfoProvider

/**
 * Only the applicationConfig part of the stage config is passed to the registry.
 */
private fun Scope.createNortadorDeviceRegistryImpl(it: ParametersHolder) =
    NortadorDeviceRegistryImpl(
        get<StageConfig>().applicationConfig
    )

/**
 * The installer type is chosen when this factory runs, based on the detected host OS.
 */
private fun Scope.createUsbDriverInstaller(it: ParametersHolder): USBDriverInstaller = when (HostOS.hostOs) {
    // Windows gets its own installer, and every other host value falls through to the default
    // installer.
    OS.Windows -> WindowsUSBDriverInstaller()
    else -> DefaultUSBDriverInstaller()
}

private fun Scope.createLongPressService(it: ParametersHolder) =
    LongPressService()

private fun Scope.createKeyCodesHandlerCache(it: ParametersHolder): KeyCodesHandlerCache {
    // getAll collects every instance bound to DesktopAppAgent in the scope, so the list is empty
    // if none are registered.
    val externalDesktopAppAgents = getAll<DesktopAppAgent>()

    return KeyCodesHandlerCache(
        externalDesktopAppAgents,
        get<RemoteConfig>()
    )
}

/**
 * Key processing is built from button, agent, gesture, feedback, peer, storage and long-press
 * dependencies.
 */
private fun Scope.createKeyEventProcessorImpl(it: ParametersHolder) =
    KeyEventProcessorImpl(
        get<RcuButtonProvider>(),
        get<KeyCodesHandlerCache>(),
        get<AgentRepository>(),
        get<UserGesturesAgent>(),
        get<FeedbackAgent>(),
        get<PeerIdProvider>(),
        get<DeviceDataDao>(),
        get<LongPressService>()
    )

private fun Scope.createHidVendorEventsProcessor(it: ParametersHolder) =
    HidVendorEventsProcessor(
        get<KeyEventDispatcher>()
    )

/**
 * The controller uses the peer id, the device registry and stored device data, and passes events
 * to the processor.
 */
private fun Scope.createHidVendorEventsController(it: ParametersHolder) =
    HidVendorEventsController(
        get<PeerIdProvider>(),
        get<NortadorDeviceRegistry>(),
        get<DeviceDataDao>(),
        get<HidVendorEventsProcessor>()
    )

/**
 * The login-state use case and the config are resolved once here and captured by the lambda.
 */
private fun Scope.createRequestBuilderFunction(it: ParametersHolder): suspend (RequestBuilder) -> Unit = run {
    val observeLoginState = get<ObserveLoginStateUseCase>()
    val config = get<StageConfig>()
    // Adds the bearer token and the cloud base URL to each request
    val requestBuilder: suspend (RequestBuilder) -> Unit = { builder ->
        val authorizationToken = observeLoginState.awaitAccessToken()
        builder.addHeader("authorization", "Bearer $authorizationToken")
        builder.url(config.environmentConfig.cloudUrl)
    }
    // Because awaitAccessToken is called inside the lambda, the token is fetched again on every
    // request instead of once when this factory runs.
    requestBuilder
}

/**
 * QuestionRequestIds is created with no dependencies.
 */
private fun Scope.createQuestionRequestIds(it: ParametersHolder) = QuestionRequestIds()
