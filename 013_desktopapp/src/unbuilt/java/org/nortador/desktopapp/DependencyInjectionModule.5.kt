/*
 * Koin module that wires the desktop app's agents, USB stack, remote-key handling, cloud request
 * preparation and chat state. Every `single` is created the first time something asks for it and
 * then shared, so components that receive the same type receive the same instance. The two agents
 * are registered under `DesktopAppAgent` so the key-code cache can collect them. The USB info
 * providers come from the one `USBProvider`, and the chat listener writes into the shared
 * `ChatStateFlow` through the `ChatStateUpdater` binding.
 */
package org.nortador.desktopapp

import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.FeedbackAgent
import org.nortador.desktopapp.coresdk.agent.impl.HelpAgent
import org.nortador.desktopapp.coresdk.agent.impl.RoutineClientAgent
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.desktopapp.coresdk.chat.ChatStateFlow
import org.nortador.desktopapp.coresdk.chat.ChatStateFlowUpdater
import org.nortador.desktopapp.coresdk.chat.ChatStateUpdater
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIdRecorder
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIds
import org.nortador.desktopapp.coresdk.chat.impl.ChatWebViewListenerImpl
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProvider
import org.nortador.desktopapp.coresdk.rcu.impl.KeyCodesHandlerCache
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventProcessorImpl
import org.nortador.desktopapp.coresdk.rcu.impl.LongPressService
import org.nortador.desktopapp.coresdk.usb.NortadorDeviceRegistry
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.impl.DefaultUSBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.impl.NortadorDeviceRegistryImpl
import org.nortador.desktopapp.coresdk.usb.impl.USBProviderImpl
import org.nortador.desktopapp.coresdk.usb.impl.WindowsUSBDriverInstaller
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.startup.impl.KeyCodesHandlerCacheHook
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.awaitAccessToken

private val desktopAppModule = module {

    // Binding to `DesktopAppAgent` in addition to the concrete type is what puts this agent, like
    // `RoutineClientAgent` below, into the `getAll<DesktopAppAgent>()` list handed to
    // `KeyCodesHandlerCache`.
    single {
        HelpAgent(get<StageConfig>(), get<InternalBrowserAgent>(), get<NortadorRestServicesClient>(), get<DesktopWrapper>())
    } bind DesktopAppAgent::class
    single { RoutineClientAgent(get<ShortcutService>(), get<StageConfig>()) } bind DesktopAppAgent::class

    single {
        USBProviderImpl(get<PeerIdProvider>(), get<DeviceDataDao>(), get<USBDriverInstaller>(), get<NortadorDeviceRegistry>())
    } bind USBProvider::class
    // Both remote-info providers are taken from the `USBProvider` singleton rather than
    // constructed here, so they are whatever objects that provider exposes.
    single<USBStaticRemoteInfoProvider> { get<USBProvider>().usbStaticRemoteInfoProvider }
    single<USBRemoteInfoProvider> { get<USBProvider>().usbRemoteInfoProvider }
    single { NortadorDeviceRegistryImpl(get<StageConfig>().applicationConfig) } bind NortadorDeviceRegistry::class
    single<USBDriverInstaller> {
        // The host OS is read once, when the installer is first requested: `OS.Windows` yields
        // `WindowsUSBDriverInstaller`, and every other value yields `DefaultUSBDriverInstaller`.
        val hostOs: OS = HostOS.hostOs
        when (hostOs) {
            OS.Windows -> WindowsUSBDriverInstaller()
            else -> DefaultUSBDriverInstaller()
        }
    }

    single { LongPressService() }
    // `getAll` gathers every definition bound to `DesktopAppAgent` in the loaded modules at the
    // moment the cache is created; because the cache is a `single`, that list is fixed from then
    // on.
    single { KeyCodesHandlerCache(getAll<DesktopAppAgent>()) }
    single { KeyCodesHandlerCacheHook(get<KeyCodesHandlerCache>()) }
    single {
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
    }

    // Prepares cloud requests with the user's bearer token and the cloud URL
    factory<suspend (RequestBuilder) -> Unit> {
        // As a `factory`, each request builds a new lambda, but every lambda closes over the use
        // case and config resolved here.
        val observeLoginState = get<ObserveLoginStateUseCase>()
        val config = get<StageConfig>()
        // Each call waits in `awaitAccessToken` before touching the builder, so the bearer header
        // and cloud URL are set only after a token is available.
        val requestBuilder: suspend (RequestBuilder) -> Unit = {
            val accessToken = observeLoginState.awaitAccessToken()
            it.addHeader("authorization", "Bearer $accessToken")
            it.url(config.environmentConfig.cloudUrl)
        }
        requestBuilder
    }

    single { QuestionRequestIds() }
    // The recorder receives the shared `QuestionRequestIds` singleton, so ids it records are
    // visible to anything else that injects that class.
    single { QuestionRequestIdRecorder(get<QuestionRequestIds>()) }

    single { ChatStateFlow() }
    // The `ChatStateUpdater` binding is what lets the listener at the next line be handed this
    // updater, which writes into the shared `ChatStateFlow`.
    single { ChatStateFlowUpdater(get<ChatStateFlow>()) } bind ChatStateUpdater::class
    single { ChatWebViewListenerImpl(get<ChatStateUpdater>()) }
}
