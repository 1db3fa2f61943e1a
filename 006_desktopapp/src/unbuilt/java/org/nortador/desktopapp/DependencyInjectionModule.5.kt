/*
 * Wires the desktop app's singletons into one Koin module: the browser WebSocket command dispatch
 * tree, the connection state and rate limiter, the HTTP server, an AWT Robot, the host desktop
 * wrapper and a set of DAOs backed by preferences-file or database storage. Every definition here
 * is a single, so Koin builds it once on first resolution and returns that instance to every later
 * request. Constructor arguments are resolved by type through get(), so each type must be bound in
 * a loaded module before the owning singleton is first requested, or creation fails at that
 * moment.
 */
package org.nortador.desktopapp

import java.awt.Robot
import org.koin.dsl.module
import org.nortador.desktopapp.config.StageConfig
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
import org.nortador.desktopapp.state.BrowserWebSocketConnectionState
import org.nortador.desktopapp.state.BrowserWebSocketConnectionStateFlow
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import org.nortador.desktopapp.storage.database.LoggingEventDatabaseDao
import org.nortador.desktopapp.storage.database.ScreensConfigurationDatabaseDao
import org.nortador.desktopapp.storage.modernimpl.ApplicationVersionMetaDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.DeviceDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.EncryptedFeatureFlagsDaoImpl
import org.nortador.desktopapp.storage.modernimpl.FirmwareVersionMetaDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.FtueDaoImpl
import org.nortador.desktopapp.storage.modernimpl.LoggingEventDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PersistentConfigDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.ScreensConfigurationDaoImpl
import org.nortador.desktopapp.storage.modernimpl.ShortcutDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.TokenDataDaoImpl
import org.nortador.desktopapp.view.wrapper.impl.DesktopWrapperImpl

/**
 * The get() calls inside a definition run only when that definition is first created, not when the
 * module loads, so the order of definitions here does not constrain resolution.
 */
val desktopAppModule = module {
    single {
        // The locator gets a fixed handler list in which BaseAction wraps its own nested list,
        // placing KeyCombo and DisambiguationHandler one level below the other handlers. getAll
        // collects every definition registered for DisambiguationFromCEHandler across the loaded
        // modules.
        WebSocketCommandLocator(
            listOf<CommandHandler>(
                BaseAction(
                    listOf<CommandHandler>(
                        KeyCombo(keyboardService = get(), browserSender = get()),
                        DisambiguationHandler(getAll<DisambiguationFromCEHandler>())
                    )
                ),
                SetContext(
                    browserAgent = get(),
                    agentRepository = get()
                ),
                LogBatch(
                    logbackService = get()
                ),
                MessageSenderToCloud(
                    agent = get()
                ),
                SetChatContext(chatHandler = get()),
                SetChatMuted(chatHandler = get()),
                PlayChatTts(chatHandler = get())
            )
        )
    }

    // Any constructor parameter resolved as BrowserWebSocketConnectionStateFlow receives this one
    // shared object.
    single {
        BrowserWebSocketConnectionStateFlow()
    }

    single {
        // All six dependencies are resolved by type when this singleton is first requested.
        BrowserWebSocketConnectionState(
            connectionStateQueue = get(),
            observeLoginStateUseCase = get(),
            productTypeHandler = get(),
            agent = get(),
            local = get(),
            sender = get()
        )
    }

    single {
        BrowserWebSocketRateLimiter(
            browserConnectionState = get(),
            statusDiagnosticEvents = get()
        )
    }

    single { HttpServer(stageConfig = get()) }

    // java.awt.Robot throws HeadlessException in a headless environment and AWTException where
    // low-level input control is unavailable, so resolving this definition fails there.
    single { Robot() }

    // HostOS.hostOs is read once, when this singleton is created, and passed to the wrapper's
    // constructor.
    single { DesktopWrapperImpl(HostOS.hostOs) }

    // The preferences-backed DAOs each ask for PreferencesFileStorage by explicit type, so they
    // share one store whenever that binding is a single.
    single { DeviceDataDaoImpl(get<PreferencesFileStorage>()) }

    single {
        // Tokens draw on two stores: the credentials store and the preferences file.
        TokenDataDaoImpl(
            get<TokenCredentialsStore>(),
            get<PreferencesFileStorage>()
        )
    }

    // Logging events are backed by the database DAO rather than the preferences file.
    single { LoggingEventDaoImpl(get<LoggingEventDatabaseDao>()) }

    single { PersistentConfigDaoImpl(get<PreferencesFileStorage>()) }

    single { FtueDaoImpl(get<PreferencesFileStorage>()) }

    single {
        ShortcutDataDaoImpl(
            get<PreferencesFileStorage>(),
            get<StageConfig>()
        )
    }

    single { EncryptedFeatureFlagsDaoImpl(get<PreferencesFileStorage>()) }

    single {
        // Asks for the TokenDataDao interface rather than a concrete class, so Koin looks for a
        // definition registered under that interface type.
        StateHandler(
            get<OAuth2Helper>(),
            get<TokenDataDao>(),
            get<LogbackService>(),
            get<CognitoHelper>(),
            get<GetProxyConfiguration>()
        )
    }

    single { ApplicationVersionMetaDataDaoImpl(get<PreferencesFileStorage>()) }

    single { RecommendationSettingsDaoImpl(get<PreferencesFileStorage>()) }

    single { FirmwareVersionMetaDataDaoImpl(get<PreferencesFileStorage>()) }

    // Screen configuration is backed by the database DAO rather than the preferences file.
    single { ScreensConfigurationDaoImpl(get<ScreensConfigurationDatabaseDao>()) }
}
