/*
 * Builds the desktop app's browser-link, command, server, input and storage objects, one factory
 * per type, each taking its constructor arguments from the Koin scope it is called on. Each `get`
 * resolves only when its factory runs, so every requested type must already be defined in that
 * scope, or Koin throws at that moment. Nine of the storage objects take a
 * `PreferencesFileStorage`, logging events use `SqliteDatabase`, and token data uses
 * `TokenCredentialsStore`. The command locator is the one nested build, with some handlers grouped
 * under `BaseAction` before the list is handed over.
 */
package org.nortador.desktopapp

import java.awt.Robot
import org.koin.core.scope.Scope
import org.koin.core.parameter.ParametersHolder
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.BrowserWebSocketRateLimiter
import org.nortador.desktopapp.http.CognitoHelper
import org.nortador.desktopapp.http.DisambiguationFromCEHandler
import org.nortador.desktopapp.http.HttpServer
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.commands.CommandHandler
import org.nortador.desktopapp.http.commands.WebSocketCommandLocator
import org.nortador.desktopapp.http.commands.action.BaseAction
import org.nortador.desktopapp.http.commands.impl.DisambiguationHandler
import org.nortador.desktopapp.http.commands.impl.KeyCombo
import org.nortador.desktopapp.http.commands.impl.LogBatch
import org.nortador.desktopapp.http.commands.impl.MessageSenderToCloud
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
import org.nortador.desktopapp.storage.modernimpl.ApplicationVersionMetaDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.ChatSettingsDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.DeviceDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.EncryptedFeatureFlagsDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.FirmwareVersionMetaDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.FtueDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.LoggingEventDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PersistentConfigDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.ShortcutDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.SqliteDatabase
import org.nortador.desktopapp.storage.modernimpl.TokenDataDaoModernImpl
import org.nortador.desktopapp.view.wrapper.impl.DesktopWrapperImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

/**
 * Handlers are listed in a fixed order: `BaseAction` wrapping `KeyCombo` and
 * `DisambiguationHandler`, then `SetContext`, `LogBatch` and `MessageSenderToCloud`. `getAll`
 * collects every defined `DisambiguationFromCEHandler`, so a new one needs only a Koin definition;
 * with none defined, the handler gets an empty list.
 */
private fun Scope.createWebSocketCommandLocator(params: ParametersHolder): WebSocketCommandLocator {
    return WebSocketCommandLocator(
        listOf<CommandHandler>(
            BaseAction(
                listOf<CommandHandler>(
                    KeyCombo(get<KeyboardService>(), get<BrowserSender>()),
                    DisambiguationHandler(getAll<DisambiguationFromCEHandler>())
                )
            ),
            SetContext(get<InternalBrowserAgent>(), get<AgentRepository>()),
            LogBatch(get<LogbackService>()),
            MessageSenderToCloud(get<InternalBrowserAgent>()),
        )
    )
}

/**
 * Takes no dependencies, so it can be resolved before the objects that depend on it, such as the
 * connection state below.
 */
private fun Scope.createBrowserWebSocketConnectionStateFlow(params: ParametersHolder) =
    BrowserWebSocketConnectionStateFlow()

/**
 * Asks for the flow by its own type and resolves all six arguments in the order written; the first
 * one without a definition aborts construction.
 */
private fun Scope.createBrowserWebSocketConnectionState(params: ParametersHolder) =
    BrowserWebSocketConnectionState(
        get<BrowserWebSocketConnectionStateFlow>(),
        get<ObserveLoginStateUseCase>(),
        get<ProductTypeHandler>(),
        get<InternalBrowserAgent>(),
        get<BrowserApplicationService>(),
        get<BrowserSender>()
    )

/**
 * Requests `BrowserConnectionState`, not `BrowserWebSocketConnectionState`, so the object it gets
 * is whatever the scope binds to that type.
 */
private fun Scope.createBrowserWebSocketRateLimiter(params: ParametersHolder) =
    BrowserWebSocketRateLimiter(
        get<BrowserConnectionState>(),
        get<StatusDiagnosticEvents>()
    )



private fun Scope.createHttpServer(params: ParametersHolder) =
    HttpServer(
        get<StageConfig>(),
    )

/**
 * `java.awt.Robot()` throws `AWTException` when the platform does not allow low-level input
 * control, and `HeadlessException` in a headless environment, so resolving this fails there.
 */
private fun Scope.createRobot(params: ParametersHolder) =
    Robot()

/**
 * The host OS is read directly from `HostOS.hostOs` and not from the scope, so a Koin definition
 * cannot replace it.
 */
private fun Scope.createDesktopWrapperImpl(params: ParametersHolder) =
    DesktopWrapperImpl(HostOS.hostOs)

private fun Scope.createDeviceDataDaoModernImpl(params: ParametersHolder) =
    DeviceDataDaoModernImpl(get<PreferencesFileStorage>())

/**
 * Token data goes through `TokenCredentialsStore` instead of the preferences file used by most
 * DAOs here.
 */
private fun Scope.createTokenDataDaoModernImpl(params: ParametersHolder) =
    TokenDataDaoModernImpl(get<TokenCredentialsStore>())

/**
 * This is the only factory here backed by `SqliteDatabase`.
 */
private fun Scope.createLoggingEventDaoModernImpl(params: ParametersHolder) =
    LoggingEventDaoModernImpl(get<SqliteDatabase>())

private fun Scope.createPersistentConfigDaoModernImpl(params: ParametersHolder) =
    PersistentConfigDaoModernImpl(get<PreferencesFileStorage>())

private fun Scope.createFtueDaoModernImpl(params: ParametersHolder) =
    FtueDaoModernImpl(get<PreferencesFileStorage>())

private fun Scope.createChatSettingsDaoModernImpl(params: ParametersHolder) =
    ChatSettingsDaoModernImpl(get<PreferencesFileStorage>())

/**
 * Also needs `StageConfig`, so it resolves only in a scope that defines both types.
 */
private fun Scope.createShortcutDataDaoModernImpl(params: ParametersHolder) =
    ShortcutDataDaoModernImpl(
        get<PreferencesFileStorage>(),
        get<StageConfig>()
    )

private fun Scope.createEncryptedFeatureFlagsDaoModernImpl(params: ParametersHolder) =
    EncryptedFeatureFlagsDaoModernImpl(get<PreferencesFileStorage>())

/**
 * Asks for the `TokenDataDao` interface and not the concrete class built above; whichever
 * definition is bound to that interface is what it receives.
 */
private fun Scope.createStateHandler(params: ParametersHolder) =
    StateHandler(
        get<OAuth2Helper>(),
        get<TokenDataDao>(),
        get<LogbackService>(),
        get<CognitoHelper>(),
    )

private fun Scope.createApplicationVersionMetaDataDaoModernImpl(params: ParametersHolder) =
    ApplicationVersionMetaDataDaoModernImpl(get<PreferencesFileStorage>())

/**
 * Although it lives outside the storage package, it uses the same `PreferencesFileStorage` type as
 * the storage DAOs.
 */
private fun Scope.createRecommendationSettingsDaoImpl(params: ParametersHolder) =
    RecommendationSettingsDaoImpl(get<PreferencesFileStorage>())

private fun Scope.createFirmwareVersionMetaDataDaoModernImpl(params: ParametersHolder) =
    FirmwareVersionMetaDataDaoModernImpl(get<PreferencesFileStorage>())
