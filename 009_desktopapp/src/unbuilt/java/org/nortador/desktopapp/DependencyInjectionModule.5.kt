/*
 * Defines the factory functions the desktop app's Koin container uses to build its objects, each a
 * private Scope extension that pulls its constructor arguments from the same scope with get. The
 * storage DAOs mostly wrap PreferencesFileStorage as resolved from the container, and the token
 * and shortcut DAOs take one extra dependency each. The browser websocket side chains together:
 * the command locator bundles handlers built on keyboard, chat, agent and logging services, and
 * the connection state draws on the state flow, login observation and the browser sender.
 * Dependencies are resolved only when a factory runs, so every requested type must already be
 * registered, or Koin throws at resolution time.
 */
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
import org.nortador.desktopapp.http.CognitoHelper
import org.nortador.desktopapp.http.DisambiguationFromCEHandler
import org.nortador.desktopapp.http.GetProxyConfiguration
import org.nortador.desktopapp.http.HttpServer
import org.nortador.desktopapp.http.OAuth2Helper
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
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.recommendations.RecommendationSettingsDaoImpl
import org.nortador.desktopapp.service.KeyboardService
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.state.BrowserWebSocketConnectionState
import org.nortador.desktopapp.state.BrowserWebSocketConnectionStateFlow
import org.nortador.desktopapp.state.ProductTypeHandler
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import org.nortador.desktopapp.storage.database.LoggingEventDatabaseDao
import org.nortador.desktopapp.storage.modernimpl.ApplicationVersionMetaDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.DeviceDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.EncryptedFeatureFlagsDaoImpl
import org.nortador.desktopapp.storage.modernimpl.FirmwareVersionMetaDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.FtueDaoImpl
import org.nortador.desktopapp.storage.modernimpl.LoggingEventDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PersistentConfigDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.ShortcutDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.TokenDataDaoImpl
import org.nortador.desktopapp.view.wrapper.impl.DesktopWrapperImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

/**
 * KeyCombo and DisambiguationHandler are not in the top-level list: they are passed to BaseAction
 * as its own nested list, so the locator reaches them only through BaseAction. getAll gathers
 * every registered DisambiguationFromCEHandler, so adding one needs only a new binding, and with
 * none registered an empty list is passed.
 */
private fun Scope.createWebSocketCommandLocator(params: ParametersHolder): WebSocketCommandLocator {
    // SetChatContext, SetChatMuted and PlayChatTts each resolve ChatHandler separately, as
    // SetContext and MessageSenderToCloud do with InternalBrowserAgent; they share one instance
    // only if that type is registered as a single.
    val handlers = listOf<CommandHandler>(
        BaseAction(
            listOf(
                KeyCombo(get<KeyboardService>(), get<BrowserSender>()),
                DisambiguationHandler(getAll<DisambiguationFromCEHandler>()),
            )
        ),
        SetContext(get<InternalBrowserAgent>(), get<AgentRepository>()),
        LogBatch(get<LogbackService>()),
        MessageSenderToCloud(get<InternalBrowserAgent>()),
        SetChatContext(get<ChatHandler>()),
        SetChatMuted(get<ChatHandler>()),
        PlayChatTts(get<ChatHandler>()),
    )
    return WebSocketCommandLocator(handlers)
}

/**
 * Built with no dependencies; the connection state below gets it from the container rather than
 * from this call directly.
 */
private fun Scope.createBrowserWebSocketConnectionStateFlow(params: ParametersHolder): BrowserWebSocketConnectionStateFlow =
    BrowserWebSocketConnectionStateFlow()

/**
 * Arguments are positional, so a change to the constructor's parameter order must be matched here.
 */
private fun Scope.createBrowserWebSocketConnectionState(params: ParametersHolder): BrowserWebSocketConnectionState =
    BrowserWebSocketConnectionState(
        get<BrowserWebSocketConnectionStateFlow>(),
        get<ObserveLoginStateUseCase>(),
        get<ProductTypeHandler>(),
        get<InternalBrowserAgent>(),
        get<BrowserApplicationService>(),
        get<BrowserSender>(),
    )

/**
 * Resolves the BrowserConnectionState type, not the BrowserWebSocketConnectionState class built
 * above, so it receives whatever is bound to that type.
 */
private fun Scope.createBrowserWebSocketRateLimiter(params: ParametersHolder) =
    BrowserWebSocketRateLimiter(get<BrowserConnectionState>(), get<StatusDiagnosticEvents>())

private fun Scope.createHttpServer(params: ParametersHolder): HttpServer =
    HttpServer(get<StageConfig>())

/**
 * java.awt.Robot throws AWTException where the platform does not allow low-level input control and
 * HeadlessException in a headless environment, so resolving it can fail there.
 */
private fun Scope.createRobot(params: ParametersHolder): Robot =
    Robot()

/**
 * HostOS.getHostOs() is called directly instead of being resolved from the scope, so the host OS
 * cannot be swapped through a container binding.
 */
private fun Scope.createDesktopWrapperImpl(params: ParametersHolder): DesktopWrapperImpl =
    DesktopWrapperImpl(HostOS.getHostOs())

private fun Scope.createDeviceDataDaoImpl(params: ParametersHolder) =
    DeviceDataDaoImpl(get<PreferencesFileStorage>())

/**
 * Unlike the other DAOs, this one combines the credentials store with the preferences file.
 */
private fun Scope.createTokenDataDaoImpl(params: ParametersHolder) =
    TokenDataDaoImpl(get<TokenCredentialsStore>(), get<PreferencesFileStorage>())

private fun Scope.createLoggingEventDaoImpl(params: ParametersHolder) =
    LoggingEventDaoImpl(get<LoggingEventDatabaseDao>())

private fun Scope.createPersistentConfigDaoImpl(params: ParametersHolder) =
    PersistentConfigDaoImpl(get<PreferencesFileStorage>())

private fun Scope.createFtueDaoImpl(params: ParametersHolder) =
    FtueDaoImpl(get<PreferencesFileStorage>())

/**
 * Also reads StageConfig, the same config the HTTP server is built with.
 */
private fun Scope.createShortcutDataDaoImpl(params: ParametersHolder) =
    ShortcutDataDaoImpl(get<PreferencesFileStorage>(), get<StageConfig>())

private fun Scope.createEncryptedFeatureFlagsDaoImpl(params: ParametersHolder) =
    EncryptedFeatureFlagsDaoImpl(get<PreferencesFileStorage>())

/**
 * Asks for the TokenDataDao type rather than the implementation built above, so it gets whatever
 * is bound to that interface.
 */
private fun Scope.createStateHandler(params: ParametersHolder): StateHandler =
    StateHandler(
        get<OAuth2Helper>(),
        get<TokenDataDao>(),
        get<LogbackService>(),
        get<CognitoHelper>(),
        get<GetProxyConfiguration>(),
    )

/**
 * Like the recommendation and firmware DAOs below, it depends only on PreferencesFileStorage.
 */
private fun Scope.createApplicationVersionMetaDataDaoImpl(params: ParametersHolder): ApplicationVersionMetaDataDaoImpl =
    ApplicationVersionMetaDataDaoImpl(get<PreferencesFileStorage>())

private fun Scope.createRecommendationSettingsDaoImpl(params: ParametersHolder): RecommendationSettingsDaoImpl =
    RecommendationSettingsDaoImpl(get<PreferencesFileStorage>())

private fun Scope.createFirmwareVersionMetaDataDaoImpl(params: ParametersHolder): FirmwareVersionMetaDataDaoImpl =
    FirmwareVersionMetaDataDaoImpl(get<PreferencesFileStorage>())
