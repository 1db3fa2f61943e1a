/*
 * Builds the desktop app's components as lambdas that take a Koin Scope and ParametersHolder and
 * return one instance, pulling each collaborator from that scope with get or getAll. The websocket
 * command locator wraps a fixed list of command handlers, with key combos and disambiguation
 * nested inside a BaseAction. After it come the browser connection-state objects, the rate
 * limiter, the HTTP server and an AWT Robot. The rest are storage DAOs, mostly backed by
 * PreferencesFileStorage, plus a StateHandler. No lambda reads its ParametersHolder, and a type
 * missing from the scope makes get fail when the lambda runs.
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
import org.nortador.desktopapp.http.HttpServer
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.commands.WebSocketCommandLocator
import org.nortador.desktopapp.http.commands.impl.DisambiguationHandler
import org.nortador.desktopapp.http.commands.impl.KeyCombo
import org.nortador.desktopapp.http.commands.impl.LogBatch
import org.nortador.desktopapp.http.commands.impl.MessageSenderToCloud
import org.nortador.desktopapp.http.commands.impl.PlayChatTts
import org.nortador.desktopapp.http.commands.impl.SetChatContext
import org.nortador.desktopapp.http.commands.impl.SetChatMuted
import org.nortador.desktopapp.http.commands.impl.SetContext
import org.nortador.desktopapp.http.commands.action.BaseAction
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

// Koin single definitions; each instance's dependencies are resolved from the scope.
private val commandLocator: (Scope, ParametersHolder) -> WebSocketCommandLocator = { scope: Scope, it: ParametersHolder ->
    WebSocketCommandLocator(
        listOf(
            BaseAction(
                listOf(
                    KeyCombo(
                        scope.get<KeyboardService>(),
                        scope.get<BrowserSender>()
                    ),
                    DisambiguationHandler(
                        handlers = scope.getAll<DisambiguationFromCEHandler>()
                    )
                )
            ),
            SetContext(
                browserAgent = scope.get<InternalBrowserAgent>(),
                agentRepository = scope.get<AgentRepository>()
            ),
            LogBatch(
                logbackService = scope.get<LogbackService>()
            ),
            MessageSenderToCloud(scope.get<InternalBrowserAgent>()),
            SetChatContext(
                chatHandler = scope.get<ChatHandler>()
            ),
            SetChatMuted(
                chatHandler = scope.get<ChatHandler>()
            ),
            PlayChatTts(
                chatHandler = scope.get<ChatHandler>()
            )
        )
    )
}
/**
 * Has no dependencies. The connection-state definition below asks the scope for this type rather
 * than constructing one, so both end up using the instance the scope provides.
 */
private val browserWebSocketConnectionStateFlow: (Scope, ParametersHolder) -> BrowserWebSocketConnectionStateFlow = { scope: Scope, it: ParametersHolder ->
    BrowserWebSocketConnectionStateFlow()
}
/**
 * Joins the websocket state flow with login state, product type, the browser agent and the browser
 * application service. The BrowserSender is passed as sendCopilotSwitch; KeyCombo in the command
 * locator also receives a BrowserSender from the scope.
 */
private val browserWebSocketConnectionState: (Scope, ParametersHolder) -> BrowserWebSocketConnectionState = { scope: Scope, it: ParametersHolder ->
    BrowserWebSocketConnectionState(
        webSocketConnectionStateFlow = scope.get<BrowserWebSocketConnectionStateFlow>(),
        observeLoginStateUseCase = scope.get<ObserveLoginStateUseCase>(),
        productTypeHandler = scope.get<ProductTypeHandler>(),
        internalBrowserAgent = scope.get<InternalBrowserAgent>(),
        browserApplicationService = scope.get<BrowserApplicationService>(),
        sendCopilotSwitch = scope.get<BrowserSender>()
    )
}
/**
 * Depends on BrowserConnectionState from the http package, which is a different type from the
 * BrowserWebSocketConnectionState built above. Diagnostic events reach it through
 * StatusDiagnosticEvents.
 */
private val browserWebSocketRateLimiter: (Scope, ParametersHolder) -> BrowserWebSocketRateLimiter = { scope: Scope, it: ParametersHolder ->
    BrowserWebSocketRateLimiter(
        browserConnectionState = scope.get<BrowserConnectionState>(),
        statusDiagnosticEvents = scope.get<StatusDiagnosticEvents>()
    )
}
/**
 * The only input is StageConfig; ShortcutDataDao below also receives a StageConfig from the scope.
 */
private val httpServer: (Scope, ParametersHolder) -> HttpServer = { scope: Scope, it: ParametersHolder ->
    HttpServer(
        stageConfig = scope.get<StageConfig>()
    )
}
/**
 * The java.awt.Robot constructor throws AWTException when the platform does not allow low-level
 * input control, and HeadlessException in a headless environment. Either one surfaces when this
 * definition is resolved.
 */
private val robot: (Scope, ParametersHolder) -> Robot = { scope: Scope, it: ParametersHolder ->
    Robot()
}
/**
 * The host OS is read from HostOS.hostOs each time the lambda runs rather than taken from the
 * scope, so a container override cannot replace it.
 */
private val desktopWrapper: (Scope, ParametersHolder) -> DesktopWrapperImpl = { scope: Scope, it: ParametersHolder ->
    DesktopWrapperImpl(
        currentHostOS = HostOS.hostOs
    )
}
/**
 * Takes the same PreferencesFileStorage type as the other preference-backed DAOs, under the
 * parameter name preferencesStorage instead of preferencesFileStorage.
 */
private val deviceDataDao: (Scope, ParametersHolder) -> DeviceDataDaoModernImpl = { scope: Scope, it: ParametersHolder ->
    DeviceDataDaoModernImpl(
        preferencesStorage = scope.get<PreferencesFileStorage>()
    )
}
/**
 * Token data is stored through TokenCredentialsStore, not the preferences file.
 */
private val tokenDataDao: (Scope, ParametersHolder) -> TokenDataDaoModernImpl = { scope: Scope, it: ParametersHolder ->
    TokenDataDaoModernImpl(
        tokenCredentialsStore = scope.get<TokenCredentialsStore>()
    )
}
/**
 * The only definition here backed by SqliteDatabase, so logging events are kept apart from the
 * preference-file data.
 */
private val loggingEventDao: (Scope, ParametersHolder) -> LoggingEventDaoModernImpl = { scope: Scope, it: ParametersHolder ->
    LoggingEventDaoModernImpl(
        sqliteDatabase = scope.get<SqliteDatabase>()
    )
}
/**
 * Persistent config is read from and written to PreferencesFileStorage.
 */
private val persistentConfigDao: (Scope, ParametersHolder) -> PersistentConfigDaoModernImpl = { scope: Scope, it: ParametersHolder ->
    PersistentConfigDaoModernImpl(
        preferencesFileStorage = scope.get<PreferencesFileStorage>()
    )
}
/**
 * Also backed by PreferencesFileStorage.
 */
private val ftueDao: (Scope, ParametersHolder) -> FtueDaoModernImpl = { scope: Scope, it: ParametersHolder ->
    FtueDaoModernImpl(
        preferencesFileStorage = scope.get<PreferencesFileStorage>()
    )
}
/**
 * Needs StageConfig alongside the preferences storage.
 */
private val shortcutDataDao: (Scope, ParametersHolder) -> ShortcutDataDaoModernImpl = { scope: Scope, it: ParametersHolder ->
    ShortcutDataDaoModernImpl(
        preferencesFileStorage = scope.get<PreferencesFileStorage>(),
        stageConfig = scope.get<StageConfig>()
    )
}
/**
 * Uses the same PreferencesFileStorage type as the other preference-backed DAOs.
 */
private val encryptedFeatureFlagsDao: (Scope, ParametersHolder) -> EncryptedFeatureFlagsDaoModernImpl = { scope: Scope, it: ParametersHolder ->
    EncryptedFeatureFlagsDaoModernImpl(
        preferencesFileStorage = scope.get<PreferencesFileStorage>()
    )
}
/**
 * Requests the TokenDataDao type rather than TokenDataDaoModernImpl, so it receives whatever the
 * scope binds to that type. It combines OAuth2Helper and CognitoHelper with token storage and the
 * LogbackService that LogBatch also uses.
 */
private val stateHandler: (Scope, ParametersHolder) -> StateHandler = { scope: Scope, it: ParametersHolder ->
    StateHandler(
        oAuth2Helper = scope.get<OAuth2Helper>(),
        tokenDataDao = scope.get<TokenDataDao>(),
        logbackService = scope.get<LogbackService>(),
        cognitoHelper = scope.get<CognitoHelper>()
    )
}
/**
 * Application version metadata is kept in PreferencesFileStorage.
 */
private val applicationVersionMetaDataDao:
        (Scope, ParametersHolder) -> ApplicationVersionMetaDataDaoModernImpl = { scope: Scope, it: ParametersHolder ->
    ApplicationVersionMetaDataDaoModernImpl(
        preferencesFileStorage = scope.get<PreferencesFileStorage>()
    )
}
/**
 * Lives in the recommendations package rather than modernimpl, but uses the same preferences
 * storage.
 */
private val recommendationSettingsDao:
        (Scope, ParametersHolder) -> RecommendationSettingsDaoImpl = { scope: Scope, it: ParametersHolder ->
    RecommendationSettingsDaoImpl(
        preferencesFileStorage = scope.get<PreferencesFileStorage>()
    )
}
/**
 * Firmware version metadata is stored the same way as the application version metadata above.
 */
private val firmwareVersionMetaDataDao:
        (Scope, ParametersHolder) -> FirmwareVersionMetaDataDaoModernImpl = { scope: Scope, it: ParametersHolder ->
    FirmwareVersionMetaDataDaoModernImpl(
        preferencesFileStorage = scope.get<PreferencesFileStorage>()
    )
}
