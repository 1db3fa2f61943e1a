/*
 * Registers the desktop app's services as Koin singletons. Koin builds each one the first time it
 * is requested and fills its constructor arguments with get() from other definitions. The host OS
 * from HostOS.hostOs picks the update companion and is passed to each browser component. Browser
 * definitions share one BrowserApplications list, and the WebSocket command locator nests its
 * handlers. The connection state flow feeds the connection state, which feeds the rate limiter.
 * Because singles are resolved on demand, the order of definitions in the module does not matter.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.runBlocking
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.http.BrowserWebSocketRateLimiter
import org.nortador.desktopapp.http.DisambiguationFromCEHandler
import org.nortador.desktopapp.http.HttpServer
import org.nortador.desktopapp.http.commands.CommandHandler
import org.nortador.desktopapp.http.commands.WebSocketCommandLocator
import org.nortador.desktopapp.http.commands.action.BaseAction
import org.nortador.desktopapp.http.commands.impl.DisambiguationHandler
import org.nortador.desktopapp.http.commands.impl.KeyCombo
import org.nortador.desktopapp.http.commands.impl.LogBatch
import org.nortador.desktopapp.http.commands.impl.MessageSenderToCloud
import org.nortador.desktopapp.http.commands.impl.SetContext
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.service.UpdateServiceCompanion
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.BrowserLookup
import org.nortador.desktopapp.service.browser.BrowserSetForegroundService
import org.nortador.desktopapp.service.browser.applications.BaseBrowserApplication
import org.nortador.desktopapp.service.browser.applications.ChromeBrowserApplication
import org.nortador.desktopapp.service.browser.applications.ChromiumBrowserApplication
import org.nortador.desktopapp.service.browser.applications.EdgeBrowserApplication
import org.nortador.desktopapp.service.browser.impl.BrowserApplicationServiceImpl
import org.nortador.desktopapp.service.browser.impl.BrowserLookupImpl
import org.nortador.desktopapp.service.browser.impl.BrowserSetForegroundServiceImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionConveyorNativeImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionDummyImpl
import org.nortador.desktopapp.service.impl.UpdateServiceImpl
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.localization.impl.LocalizationServiceImpl
import org.nortador.desktopapp.state.BrowserWebSocketConnectionState
import org.nortador.desktopapp.state.BrowserWebSocketConnectionStateFlow
import org.nortador.desktopapp.storage.BrowserApplicationConfigDao
import org.nortador.desktopapp.storage.modernimpl.BrowserApplicationConfigDaoModernImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase

// Koin module wiring the desktop app's services from objects fetched out of the scope.
val desktopAppModule = module {
    // Only the Windows companion gets a windowsFlag. It is wrapped in lazy, so WindowsFlag is
    // resolved only when the value is first read. At that point runBlocking blocks the reading
    // thread until the suspending check returns. macOS passes no flag, and Linux gets the dummy
    // companion.
    single<UpdateServiceCompanion> {
        when (HostOS.hostOs) {
            OS.Windows -> UpdateServiceCompanionConveyorNativeImpl(
                isMacOS = false,
                windowsFlag = lazy { runBlocking { get<WindowsFlag>().isWindowsFlagSet() } })

            OS.MacOS -> UpdateServiceCompanionConveyorNativeImpl(isMacOS = true)
            OS.Linux -> UpdateServiceCompanionDummyImpl()
        }
    }
    // The companion argument resolves the UpdateServiceCompanion single above. bind also registers
    // the instance under UpdateService, so both the interface and the concrete type return the
    // same object.
    single {
        UpdateServiceImpl(
            stageConfig = get(),
            appVersionDownloadHttpClient = get(),
            restartFunction = get(),
            appVersionMetaDataDao = get(),
            companion = get()
        )
    } bind UpdateService::class

    // The list always holds Chrome, Chromium and Edge, in that order. Each entry gets the same
    // appDirs instance and the same host OS value.
    single<BrowserApplications> {
        val browserApps: List<BaseBrowserApplication> = listOf(
            ChromeBrowserApplication(appDirs = get(), hostOs = HostOS.hostOs),
            ChromiumBrowserApplication(appDirs = get(), hostOs = HostOS.hostOs),
            EdgeBrowserApplication(appDirs = get(), hostOs = HostOS.hostOs)
        )
        BrowserApplications(browserApplications = browserApps)
    }

    // This service and the lookup and application service below all receive the one
    // BrowserApplications instance defined above.
    single {
        BrowserSetForegroundServiceImpl(
            hostOs = HostOS.hostOs,
            browserApplications = get(),
            browserApplicationService = get()
        )
    } bind BrowserSetForegroundService::class

    single {
        BrowserApplicationConfigDaoModernImpl(preferencesFileStorage = get())
    } bind BrowserApplicationConfigDao::class

    single {
        BrowserLookupImpl(browserApplications = get(), hostOs = HostOS.hostOs)
    } bind BrowserLookup::class

    // Depends on the config DAO, BrowserApplications and BrowserLookup singles in this module, so
    // requesting it builds those first if needed.
    single {
        BrowserApplicationServiceImpl(
            browserApplicationConfigDao = get(),
            browserApplications = get(),
            browserLookup = get()
        )
    } bind BrowserApplicationService::class

    // loginState uses inject(), which hands over a Lazy that resolves when first read rather than
    // when this service is built. initializeTranslations is an empty lambda.
    single {
        LocalizationServiceImpl(
            localeDao = get(),
            regionDao = get(),
            nortadorRestServicesClient = get(),
            loginState = inject(),
            initializeTranslations = {},
            restartOperation = {
                runCatching {
                    // runCatching catches any Throwable from the restart, so nothing propagates to
                    // the caller. RestartFunction is looked up only when restartOperation runs.
                    get<RestartFunction>().execute()
                }.exceptionOrNull()?.let {
                    // Runs only when the restart threw, and reports the failure through the use
                    // case instead of rethrowing.
                    get<ObserveRestartErrorUseCase>().triggerNotifyRestartError()
                }
            }
        )
    } bind LocalizationService::class

    // KeyCombo and DisambiguationHandler are not given to the locator directly. They are wrapped
    // inside BaseAction. getAll gathers every registered DisambiguationFromCEHandler, and returns
    // an empty list if none are registered.
    single<WebSocketCommandLocator> {
        val handlers = listOf<CommandHandler>(
            KeyCombo(
                keyboardService = get(),
                browserSender = get()
            ), DisambiguationHandler(getAll<DisambiguationFromCEHandler>())
        )
        // The locator receives four top-level handlers, with the two inner handlers reachable only
        // through BaseAction.
        WebSocketCommandLocator(
            handlers = listOf(
                BaseAction(handlers),
                SetContext(get(), get()),
                LogBatch(logbackService = get()),
                MessageSenderToCloud(get())
            )
        )
    }

    // A single flow instance is shared, so the connection state and anything else that gets this
    // flow see the same object.
    single<BrowserWebSocketConnectionStateFlow> { BrowserWebSocketConnectionStateFlow() }
    single<BrowserWebSocketConnectionState> {
        BrowserWebSocketConnectionState(
            browserConnectionStateFlow = get(),
            observeLoginState = get(),
            productTypeHandler = get(),
            internalBrowserAgent = get(),
            browserApplicationService = get(),
            browserSender = get()
        )
    }
    // Built on top of the connection state single, so resolving the limiter also builds the state
    // and its flow.
    single<BrowserWebSocketRateLimiter> {
        BrowserWebSocketRateLimiter(browserConnectionState = get(), statusDiagnosticEvents = get())
    }

    // HttpServer is built from stageConfig alone.
    single<HttpServer> { HttpServer(stageConfig = get()) }

}
