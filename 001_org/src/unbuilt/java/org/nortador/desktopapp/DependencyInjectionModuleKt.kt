package org.nortador.desktopapp

import java.awt.Robot
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserSender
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
import org.nortador.desktopapp.http.commands.impl.PlayChatTts
import org.nortador.desktopapp.http.commands.impl.SetChatContext
import org.nortador.desktopapp.http.commands.impl.SetChatMuted
import org.nortador.desktopapp.http.commands.impl.SetContext
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.KeyboardService
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.BrowserLookup
import org.nortador.desktopapp.service.browser.impl.BrowserApplicationServiceImpl
import org.nortador.desktopapp.service.localization.impl.LocalizationServiceImpl
import org.nortador.desktopapp.state.BrowserWebSocketConnectionState
import org.nortador.desktopapp.state.BrowserWebSocketConnectionStateFlow
import org.nortador.desktopapp.state.ProductTypeHandler
import org.nortador.desktopapp.storage.BrowserApplicationConfigDao
import org.nortador.desktopapp.storage.LocaleDao
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.desktopapp.storage.credentials.ProxyCredentialsStore
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import org.nortador.desktopapp.storage.database.LoggingEventDatabaseDao
import org.nortador.desktopapp.storage.modernimpl.DeviceDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.FtueDaoImpl
import org.nortador.desktopapp.storage.modernimpl.LoggingEventDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PersistentConfigDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.ProxyCredentialsDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.TokenDataDaoImpl
import org.nortador.desktopapp.view.wrapper.impl.DesktopWrapperImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

private fun Scope.createBrowserApplicationService(parameters: ParametersHolder): BrowserApplicationServiceImpl {
    val dao = get<BrowserApplicationConfigDao>()
    val applications = get<BrowserApplications>()
    return BrowserApplicationServiceImpl(dao, applications, get<BrowserLookup>())
}

private fun Scope.createLocalizationService(parameters: ParametersHolder): LocalizationServiceImpl {
    val dao = get<LocaleDao>()
    val regionDao = get<RegionDao>()
    val client = get<NortadorRestServicesClient>()
    // The restart callback looks up RestartFunction and ObserveRestartErrorUseCase only when it
    // runs, not when the service is built, so neither has to be resolvable at construction.
    // runCatching keeps a failed restart from propagating to the caller; the error notice fires
    // only when execute() throws.
    return LocalizationServiceImpl(
        dao,
        regionDao,
        client,
        inject(),
        {},
        {
            // Restart the app; if that fails, report the restart error instead
            runCatching { get<RestartFunction>().execute() }
                .exceptionOrNull()
                ?.let { get<ObserveRestartErrorUseCase>().triggerNotifyRestartError() }
        }
    )
}

/**
 * KeyCombo and DisambiguationHandler are not registered with the locator directly. They are
 * reached only through BaseAction. getAll returns every DisambiguationFromCEHandler definition, or
 * an empty list when none is declared.
 */
private fun Scope.createWebSocketCommandLocator(parameters: ParametersHolder): WebSocketCommandLocator {
    val service = get<KeyboardService>()
    val actionHandlers = listOf<CommandHandler>(
        KeyCombo(service, get<BrowserSender>()),
        DisambiguationHandler(getAll<DisambiguationFromCEHandler>())
    )
    val agent = get<InternalBrowserAgent>()
    // ChatHandler is resolved separately for each chat command. Whether they share one instance
    // depends on how ChatHandler is declared in the module.
    return WebSocketCommandLocator(
        listOf<CommandHandler>(
            BaseAction(actionHandlers),
            SetContext(agent, get<AgentRepository>()),
            LogBatch(get<LogbackService>()),
            MessageSenderToCloud(get<InternalBrowserAgent>()),
            SetChatContext(get<ChatHandler>()),
            SetChatMuted(get<ChatHandler>()),
            PlayChatTts(get<ChatHandler>())
        )
    )
}

private fun Scope.createBrowserWebSocketConnectionStateFlow(parameters: ParametersHolder): BrowserWebSocketConnectionStateFlow =
    BrowserWebSocketConnectionStateFlow()

private fun Scope.createBrowserWebSocketConnectionState(parameters: ParametersHolder): BrowserWebSocketConnectionState {
    // The connection state receives the flow from the container rather than constructing it. It
    // shares a flow with other consumers only if that definition yields one instance.
    val flow = get<BrowserWebSocketConnectionStateFlow>()
    val observeLoginStateUseCase = get<ObserveLoginStateUseCase>()
    val handler = get<ProductTypeHandler>()
    val agent = get<InternalBrowserAgent>()
    val service = get<BrowserApplicationService>()
    return BrowserWebSocketConnectionState(flow, observeLoginStateUseCase, handler, agent, service, get<BrowserSender>())
}

private fun Scope.createBrowserWebSocketRateLimiter(parameters: ParametersHolder): BrowserWebSocketRateLimiter {
    val state = get<BrowserConnectionState>()
    return BrowserWebSocketRateLimiter(state, get<StatusDiagnosticEvents>())
}

private fun Scope.createHttpServer(parameters: ParametersHolder): HttpServer =
    HttpServer(get<StageConfig>())

/**
 * Robot() throws AWTException when the platform does not permit low-level input control. It throws
 * HeadlessException in a headless environment, so resolving this fails there.
 */
private fun Scope.createRobot(parameters: ParametersHolder): Robot =
    Robot()

/**
 * The host OS is read once, when this wrapper is created.
 */
private fun Scope.createDesktopWrapper(parameters: ParametersHolder): DesktopWrapperImpl =
    DesktopWrapperImpl(HostOS.getHostOs())

/**
 * The device, token, persistent-config and FTUE DAOs all take PreferencesFileStorage from the
 * container.
 */
private fun Scope.createDeviceDataDao(parameters: ParametersHolder): DeviceDataDaoImpl =
    DeviceDataDaoImpl(get<PreferencesFileStorage>())

/**
 * Token data uses both the credentials store and the preferences file.
 */
private fun Scope.createTokenDataDao(parameters: ParametersHolder): TokenDataDaoImpl {
    val store = get<TokenCredentialsStore>()
    return TokenDataDaoImpl(store, get<PreferencesFileStorage>())
}

private fun Scope.createProxyCredentialsDataDao(parameters: ParametersHolder): ProxyCredentialsDataDaoImpl =
    ProxyCredentialsDataDaoImpl(get<ProxyCredentialsStore>())

/**
 * This wraps the database-backed DAO rather than the preferences file.
 */
private fun Scope.createLoggingEventDao(parameters: ParametersHolder): LoggingEventDaoImpl =
    LoggingEventDaoImpl(get<LoggingEventDatabaseDao>())

private fun Scope.createPersistentConfigDao(parameters: ParametersHolder): PersistentConfigDaoImpl =
    PersistentConfigDaoImpl(get<PreferencesFileStorage>())

private fun Scope.createFtueDao(parameters: ParametersHolder): FtueDaoImpl =
    FtueDaoImpl(get<PreferencesFileStorage>())
