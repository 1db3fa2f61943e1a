/*
 * Wires the desktop app's object graph with Koin. startupModule holds storage, credential stores,
 * log packaging, proxy detection and the static app config. desktopAppModule builds services,
 * agents, startup hooks, the cloud core and diagnostics on top of those singletons. Most
 * definitions are singletons built on first resolution, and private Scope factory functions at the
 * end do the heavier assembly. The host OS and the product type stored in PersistentConfigDao
 * (SOLO or NEMO) choose between implementations, and many objects are bound under several types so
 * that getAll can collect them. getKoinInstance and getQualifiedKoinInstance let code outside Koin
 * components resolve definitions, as reportToSentryWithLogs does.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.compression.ContentEncoding
import java.awt.Robot
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import kotlin.collections.listOf
import kotlin.io.path.absolutePathString
import kotlin.lazy
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import mu.KotlinLogging
import net.harawata.appdirs.AppDirsFactory
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.module.Module
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.common.coroutines.DispatcherProvider
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.core.ClientCore
import org.nortador.core.Nortador
import org.nortador.core.PrimaryClientCore
import org.nortador.core.analytics.AnalyticsContextState
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.analytics.DefaultAnalyticsLoggerImpl
import org.nortador.core.cloudclient.ProxyAwareHttpClientBuilder
import org.nortador.core.cloudclient.ProxyAwareOkhttpWebSocketSessionFactory
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.core.tts.NortadorTts
import org.nortador.core.tts.NortadorTtsImpl
import org.nortador.core.tts.TtsHttpServiceImpl
import org.nortador.desktopapp.checker.providers.OriginUserProvider
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.getAppConfigLoaderBuilder
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.AgentRepositoryImpl
import org.nortador.desktopapp.coresdk.agent.impl.BrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.ChatAgent
import org.nortador.desktopapp.coresdk.agent.impl.DesktopAppExtendedTimersAgent
import org.nortador.desktopapp.coresdk.agent.impl.DiceAgent
import org.nortador.desktopapp.coresdk.agent.impl.FeedbackAgent
import org.nortador.desktopapp.coresdk.agent.impl.HelpAgent
import org.nortador.desktopapp.coresdk.agent.impl.OverlayAgent
import org.nortador.desktopapp.coresdk.agent.impl.PersonalityAgent
import org.nortador.desktopapp.coresdk.agent.impl.ReminderAgent
import org.nortador.desktopapp.coresdk.agent.impl.RoutineClientAgent
import org.nortador.desktopapp.coresdk.agent.impl.TextToSpeechAgent
import org.nortador.desktopapp.coresdk.agent.impl.TranscriptionModeAgent
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.desktopapp.coresdk.agent.impl.VolumeAgent
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.CloseTabsIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.MessageHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.NavigateTabIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.OpenBookmarkIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.OpenIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.ScrollIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.SearchIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.WeatherIntentHandler
import org.nortador.desktopapp.coresdk.auth.AuthProvider
import org.nortador.desktopapp.coresdk.auth.impl.AuthProviderImpl
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.device.GetHostName
import org.nortador.desktopapp.coresdk.peer.impl.PeerIdProviderImpl
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.coresdk.rcu.KeyStrokeToKeyCodeMapper
import org.nortador.desktopapp.coresdk.rcu.impl.KeyCodesHandlerCache
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventProcessorImpl
import org.nortador.desktopapp.coresdk.rcu.impl.LongPressService
import org.nortador.desktopapp.coresdk.rcu.impl.NativeHookButtonProvider
import org.nortador.desktopapp.coresdk.rcu.impl.NemoNativeHookKeyMapper
import org.nortador.desktopapp.coresdk.rcu.impl.RcuButtonProviderImpl
import org.nortador.desktopapp.coresdk.rcu.impl.SoloNativeHookKeyMapper
import org.nortador.desktopapp.coresdk.state.CoreSDKStateHandler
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
import org.nortador.desktopapp.crashreporter.CrashReporterPostInitializationSetup
import org.nortador.desktopapp.crashreporter.ThreadDumpRecorder
import org.nortador.desktopapp.dataplatform.DataPlatformEvents
import org.nortador.desktopapp.device.GetDeviceId
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.BrowserWebSocketRateLimiter
import org.nortador.desktopapp.http.DisambiguationFromCEHandler
import org.nortador.desktopapp.http.HttpServer
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.RefreshTokenProvider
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
import org.nortador.desktopapp.http.httpClientConfig
import org.nortador.desktopapp.http.impl.BrowserSenderImpl
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.http.impl.RefreshTokenProviderImpl
import org.nortador.desktopapp.http.proxy.GetProxyConfiguration
import org.nortador.desktopapp.http.proxy.NativeProxyDetector
import org.nortador.desktopapp.http.proxy.NullProxyAuthenticator
import org.nortador.desktopapp.http.proxy.ProxyAuthenticator
import org.nortador.desktopapp.http.proxy.StandardProxyAuthenticator
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.log.LogsDirectoryPackager
import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.permissions.AccessibilityPermissions
import org.nortador.desktopapp.personality.DateTimeProvider
import org.nortador.desktopapp.personality.GetDateTimeUtterance
import org.nortador.desktopapp.ptt.AudioStoreSpeechListener
import org.nortador.desktopapp.ptt.AudioStreamAdapter
import org.nortador.desktopapp.ptt.DefaultAudioStreamAdapter
import org.nortador.desktopapp.ptt.GrantedMicrophoneAccessUseCase
import org.nortador.desktopapp.ptt.MacMicrophoneAccessUseCase
import org.nortador.desktopapp.ptt.NoOpSpeechListener
import org.nortador.desktopapp.ptt.SpeechListenerLocator
import org.nortador.desktopapp.ptt.SpeechSessionManager
import org.nortador.desktopapp.ptt.WASAPIAudioStreamAdapter
import org.nortador.desktopapp.recommendations.RecommendationSettingsDaoImpl
import org.nortador.desktopapp.service.FeatureFlagsService
import org.nortador.desktopapp.service.KeyboardService
import org.nortador.desktopapp.service.MsixInstallationInformation
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.desktopapp.service.RCUConnectionCheckService
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.service.UpdateServiceCompanion
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.foregroundapp.ForegroundAppListenerService
import org.nortador.desktopapp.service.foregroundapp.impl.MacForegroundAppListenerServiceImpl
import org.nortador.desktopapp.service.foregroundapp.impl.NullForegroundAppListenerServiceImpl
import org.nortador.desktopapp.service.foregroundapp.impl.WindowsForegroundAppListenerServiceImpl
import org.nortador.desktopapp.service.impl.FeatureFlagsServiceImpl
import org.nortador.desktopapp.service.impl.FeedbackServiceImpl
import org.nortador.desktopapp.service.impl.MsixInstallationInformationImpl
import org.nortador.desktopapp.service.impl.OtherDARunningServiceImpl
import org.nortador.desktopapp.service.impl.RCUServiceImpl
import org.nortador.desktopapp.service.impl.SearchServiceImpl
import org.nortador.desktopapp.service.impl.ShortcutServiceImpl
import org.nortador.desktopapp.service.impl.TranscriptionModeServiceImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionDummyImpl
import org.nortador.desktopapp.service.impl.UpdateServiceImpl
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.localization.LocalizationInitializeService
import org.nortador.desktopapp.service.localization.impl.LocalizationInitializeServiceImpl
import org.nortador.desktopapp.service.localization.impl.LocalizationServiceImpl
import org.nortador.desktopapp.service.rcu.FirmwareUpdateManager
import org.nortador.desktopapp.service.rcu.OriginFirmwareUpdateManager
import org.nortador.desktopapp.sound.AudioStreamController
import org.nortador.desktopapp.sound.mute.MuteStreamHelper
import org.nortador.desktopapp.sound.sound_effect.DefaultSoundEffectPlayer
import org.nortador.desktopapp.sound.sound_effect.SoundEffectPlayer
import org.nortador.desktopapp.sound.volume.VolumeStreamHelper
import org.nortador.desktopapp.startup.Hook
import org.nortador.desktopapp.startup.HookComposite
import org.nortador.desktopapp.startup.impl.CheckForUpdatesHook
import org.nortador.desktopapp.startup.impl.FetchRemoteConfigHook
import org.nortador.desktopapp.startup.impl.RCUFrozenCheckHook
import org.nortador.desktopapp.startup.impl.RestoreStateHook
import org.nortador.desktopapp.startup.impl.ShortcutHook
import org.nortador.desktopapp.startup.impl.UserActivityTrackingHook
import org.nortador.desktopapp.state.BrowserWebSocketConnectionStateFlow
import org.nortador.desktopapp.state.DongleState
import org.nortador.desktopapp.state.ObserveLoginStateUseCaseImpl
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.BrowserApplicationConfigDao
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.EncryptedFeatureFlagsDao
import org.nortador.desktopapp.storage.FirmwareVersionMetaDataDao
import org.nortador.desktopapp.storage.LocaleDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.storage.credentials.ProxyCredentialsStore
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import org.nortador.desktopapp.storage.credentials.getProxyCredentialsStore
import org.nortador.desktopapp.storage.credentials.getTokenCredentialsStore
import org.nortador.desktopapp.storage.database.LoggingEventDatabaseDao
import org.nortador.desktopapp.storage.database.ScreensConfigurationDatabaseDao
import org.nortador.desktopapp.storage.database.SqliteDatabase
import org.nortador.desktopapp.storage.getOrDefault
import org.nortador.desktopapp.storage.modernimpl.ApplicationVersionMetaDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.BrowserApplicationConfigDaoImpl
import org.nortador.desktopapp.storage.modernimpl.DeviceDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.EncryptedFeatureFlagsDaoImpl
import org.nortador.desktopapp.storage.modernimpl.FtueDaoImpl
import org.nortador.desktopapp.storage.modernimpl.LocaleDaoImpl
import org.nortador.desktopapp.storage.modernimpl.LoggingEventDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PersistentConfigDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.ProxyCredentialsDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.RegionDaoImpl
import org.nortador.desktopapp.storage.modernimpl.ScreensConfigurationDaoImpl
import org.nortador.desktopapp.storage.modernimpl.ShortcutDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.TokenDataDaoImpl
import org.nortador.desktopapp.texttospeech.JvmTextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayerImpl
import org.nortador.desktopapp.texttospeech.TextToSpeechRepository
import org.nortador.desktopapp.texttospeech.TextToSpeechRepositoryImpl
import org.nortador.desktopapp.view.SoloUIHelperWrapper
import org.nortador.desktopapp.view.javafx.adapters.GetSoloApplicationScreen
import org.nortador.desktopapp.view.javafx.adapters.ObserveAccessibilityPermissionsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateCircuitBreakerUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveDongleConnectionStateUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveLocalServerErrorsImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveProxyRequestCredentialsStateUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveTranscriptionModeUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserInputErrorEventsImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserTranscriptionUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveWidgetCommandsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenAccessibilitySettingsDummy
import org.nortador.desktopapp.view.javafx.adapters.OpenAccessibilitySettingsReminderDecorator
import org.nortador.desktopapp.view.javafx.adapters.OpenDiagnosticPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenGetBrowserExtensionPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenInstallDriverImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLoginPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLogoutPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenMacAccessibilitySettings
import org.nortador.desktopapp.view.javafx.adapters.OpenMacScreenCaptureSettings
import org.nortador.desktopapp.view.javafx.adapters.OpenPrivacyPolicyPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenProxyCredentialsConfigurationImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenReminderLinkImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenScreenCaptureSettingsDummy
import org.nortador.desktopapp.view.javafx.adapters.OpenTeacherToolkitPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenTermsAndConditionsPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenWindowsAccessibilitySettings
import org.nortador.desktopapp.view.javafx.adapters.QuitOrRestartBroadcastUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.SoloGetApplicationName
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.desktopapp.view.wrapper.impl.DesktopWrapperImpl
import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.DiagnosticsRunner
import org.nortador.diagnostics.checkers.DongleChecker
import org.nortador.diagnostics.checkers.DongleProvider
import org.nortador.diagnostics.checkers.NortadorUserChecker
import org.nortador.diagnostics.checkers.NortadorWhitelistChecker
import org.nortador.diagnostics.checkers.RCUChecker
import org.nortador.diagnostics.checkers.RCUProvider
import org.nortador.diagnostics.checkers.SpeedChecker
import org.nortador.diagnostics.checkers.SystemDetailsChecker
import org.nortador.diagnostics.checkers.SystemProvider
import org.nortador.diagnostics.checkers.UserProvider
import org.nortador.diagnostics.network.HttpClientBuilder
import org.nortador.native_audio_controller.NativeMuteController
import org.nortador.native_audio_controller.NativeMuteControllerProvider
import org.nortador.native_audio_controller.NativeSystemVolumeControllerProvider
import org.nortador.native_audio_controller.NativeVolumeController
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.driverInstallationLogsPath
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName
import org.nortador.sharedui.viewmodels.usecases.HideDiceUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateCircuitBreakerUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenScreenCaptureSettings
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowDiceUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents
import org.nortador.sharedui.viewmodels.usecases.awaitAccessToken
import org.nortador.solouihelper.SoloScreenCaptureHelper
import org.nortador.solouihelper.SoloUIHelper
import org.nortador.soundrecorder.permissions.mac.GetMacOSVersion
import org.nortador.soundrecorder.permissions.mac.GetPermissionStatus
import org.nortador.soundrecorder.permissions.mac.RequestAccessForPermissionType
import org.nortador.timers.agent.ExtendedTimersAgent
import org.nortador.timers.domain.ExtendedTimersBL
import org.nortador.timers.domain.TickerFactory
import org.nortador.sharedui.viewmodels.usecases.FtueDao
import org.nortador.desktopapp.storage.LoggingEventDao
import org.nortador.desktopapp.storage.ProxyCredentialsDataDao
import org.nortador.desktopapp.coresdk.usb.NortadorDeviceRegistry
import org.nortador.desktopapp.coresdk.rcu.KeyEventDispatcher
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProvider
import org.koin.dsl.binds
// region agents imports
import org.nortador.core.webagentrouter.WebAgentRouter
import org.nortador.desktopapp.coresdk.chat.ChatState
import org.nortador.desktopapp.service.TranscriptionModeService
import org.nortador.desktopapp.dataplatform.DataPlatformEventsImpl
import org.nortador.desktopapp.sound.mute.platform.JVMMuteController
import org.nortador.sharedui.utils.ClickEvents
import org.nortador.sharedui.viewmodels.usecases.ObserveHideAnyStickyNotification
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUEventsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTextToSpeechRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionRenderUseCase
// endregion
// region start imports
import org.nortador.desktopapp.service.TranscriptionService
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.service.SearchService
import org.nortador.desktopapp.service.FeedbackService
import org.nortador.desktopapp.service.impl.BaseRestartFunction
import org.nortador.desktopapp.service.impl.DummyRCUConnectionCheckServiceImpl
import org.nortador.desktopapp.service.impl.KeyboardServiceImpl
import org.nortador.desktopapp.service.impl.MacRestartFunction
import org.nortador.desktopapp.service.impl.RestartFunctionNotificationDecorator
import org.nortador.desktopapp.service.impl.TranscriptionServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRCUConnectionCheckServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRestartFunction
import org.nortador.desktopapp.startup.impl.SetMacOsStartupItemOneShotHook
import org.nortador.desktopapp.state.InternalStateHandler
import org.nortador.desktopapp.storage.ShortcutDataDao
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase
// endregion
// region browser imports
import org.nortador.desktopapp.recommendations.RecommendationMetricTrackerImpl
import org.nortador.sharedui.utils.RecommendationEvents
import org.nortador.desktopapp.http.BrowserConnectionStateUpdater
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
import org.nortador.desktopapp.state.BrowserWebSocketConnectionState
import org.nortador.desktopapp.state.ProductTypeHandler
// endregion
// region overlays imports
import org.nortador.desktopapp.coresdk.agent.impl.AnnotationsAgent
import org.nortador.desktopapp.coresdk.agent.impl.SpotlightAgent
import org.nortador.desktopapp.coresdk.agent.impl.configureDiceAgentJson
import org.nortador.desktopapp.dataplatform.OverlayEventsImpl
import org.nortador.desktopapp.extendedtimers.TimerAlertSystem
import org.nortador.desktopapp.extendedtimers.TimerRinger
import org.nortador.desktopapp.extendedtimers.TimersResourceProvider
import org.nortador.desktopapp.search.ScreenCaptureImpl
import org.nortador.desktopapp.search.ScreenCaptureUseCaseImpl
import org.nortador.desktopapp.state.AnnotationsOverlayStateImpl
import org.nortador.desktopapp.state.SpotlightOverlayStateImpl
import org.nortador.sharedui.annotations.AnnotationsOverlayState
import org.nortador.sharedui.screenselection.SpotlightOverlayState
import org.nortador.sharedui.search.ScreenCapture
import org.nortador.sharedui.utils.AnnotationsEvents
import org.nortador.sharedui.utils.SpotlightEvents
import org.nortador.sharedui.viewmodels.usecases.CopyScreenCaptureText
import org.nortador.sharedui.viewmodels.usecases.OpenScreenCaptureSearch
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureUseCase
import org.nortador.timers.AlertSystem
import org.nortador.timers.ResourcesProvider
// region diagnostics imports
import io.ktor.http.Url
import org.nortador.desktopapp.checker.ChromeExtensionChecker
import org.nortador.desktopapp.checker.OriginPermissionChecker
import org.nortador.desktopapp.checker.providers.OriginDongleProvider
import org.nortador.desktopapp.checker.providers.OriginRCUProvider
import org.nortador.desktopapp.checker.providers.OriginSystemProvider
import org.nortador.desktopapp.service.DiagnosticService
import org.nortador.desktopapp.service.InstallationType
import org.nortador.desktopapp.service.impl.DiagnosticServiceImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionConveyorNativeImpl
// region remote imports
import org.nortador.desktopapp.service.RCUService
import org.nortador.desktopapp.coresdk.rcu.NativeButtonProvider
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.service.impl.FirmwareUpdateServiceImpl
import org.nortador.desktopapp.startup.impl.FirmwareUpdatesSyncHook
import org.nortador.desktopapp.startup.impl.RCUBatteryLevelHook
import org.nortador.desktopapp.storage.modernimpl.FirmwareVersionMetaDataDaoImpl
import org.nortador.desktopapp.view.javafx.adapters.NotifyHidInterfaceErrorUseCaseImpl
import org.nortador.sharedui.viewmodels.usecases.NotifyHidInterfaceErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveListeningUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
// endregion

// Koin module definitions for startup and desktop services, plus Koin lookup helpers.
const val METRIC_PRODUCER_ID = "DesktopApp"
const val DESKTOP_APP_LOG_LAYOUT = "DesktopAppLogLayout"
const val DESKTOP_METRICS_LOG_LAYOUT = "DesktopMetricsLogLayout"

/**
 * Definitions that the desktop module builds on: file preferences and the SQLite database under
 * the datadir property, credential stores named from the appname property, the locale and region
 * DAOs, log packaging and proxy detection. Both properties must be set on Koin before any of these
 * is resolved, because getProperty without a default fails when the property is absent.
 */
val startupModule =
    module {
        // Koin caches whatever getInstance() returns on first resolution. In the startup module, so
        // that a log rolled before the desktop module loads can report its upload's failure.
        single<CrashReporter> {
            return@single CrashReporter.Companion.getInstance()
        }
        // One PreferencesFileStorage backs the locale, region, device, token, persistent config,
        // FTUE and browser config DAOs, so all of them read and write the same store under
        // datadir.
        single<PreferencesFileStorage> {
            PreferencesFileStorage(getProperty<String>("datadir"))
        }
        // The database is opened once. The two DAO definitions below only expose properties of
        // this instance, so resolving either of them opens the database first.
        single<SqliteDatabase> {
            SqliteDatabase(getProperty<String>("datadir"))
        }
        single<LoggingEventDatabaseDao> {
            get<SqliteDatabase>().loggingEventDao
        }
        single<ScreensConfigurationDatabaseDao> {
            get<SqliteDatabase>().screensConfigurationDao
        }
        // Token and proxy credentials go to separate stores, both named from the appname property.
        // TokenDataDaoImpl and ProxyCredentialsDataDaoImpl read them in the desktop module.
        single<TokenCredentialsStore> {
            getTokenCredentialsStore(getProperty<String>("appname"))
        }
        single<ProxyCredentialsStore> {
            getProxyCredentialsStore(getProperty<String>("appname"))
        }

        // Registered under the implementation type and, through bind, under LocaleDao, so
        // get<LocaleDao>() and get<LocaleDaoImpl>() return the same instance.
        single<LocaleDaoImpl> {
            LocaleDaoImpl(get<PreferencesFileStorage>())
        } bind LocaleDao::class
        single<RegionDaoImpl> {
            RegionDaoImpl(get<PreferencesFileStorage>())
        } bind RegionDao::class
        // Takes the same locale and region DAO singletons that createLocalizationService later
        // receives, so initialization and the running service see one stored locale and region.
        single<LocalizationInitializeServiceImpl> {
            val dao = get<LocaleDao>()
            LocalizationInitializeServiceImpl(dao, get<RegionDao>())
        } bind LocalizationInitializeService::class
        single<LogbackService> {
            LogbackService()
        }
        // Collects up to three directories to zip: the app logs under datadir/logs on every host,
        // crash reports only on macOS and driver installation logs only on Windows. On the other
        // hosts the optional directory is null, so on Linux both optional directories are null.
        single<LogsDirectoryPackager> {
            LogsDirectoryPackager(
                appLogsDirectory = Paths.get(getProperty<String>("datadir"), "logs").toAbsolutePath().toString(),
                vmCrashesDirectory =
                    when (HostOS.hostOs) {
                        OS.MacOS -> {
                            // macOS keeps crash reports in the user's diagnostic reports folder
                            Paths.get(
                                System.getProperty("user.home"),
                                "Library",
                                "Logs",
                                "DiagnosticReports",
                            ).toAbsolutePath().toString()
                        }
                        else ->
                            null
                    },
                driverInstallationLogsDirectory =
                    when (HostOS.hostOs) {
                        OS.Windows -> {
                            driverInstallationLogsPath
                        }
                        else ->
                            null
                    },
            )
        }
        // Loaded once and kept under the qualifier "static". Every lookup of it in this file names
        // the same qualifier, as the OtherDA check and the shared HTTP client's timeout do.
        single<AppConfig>(named("static")) {
            getAppConfigLoaderBuilder()
                .loadConfig<AppConfig>()
                .getUnsafe()
        }
        // The detector gets the absolute datadir/logs path, the same directory that
        // LogsDirectoryPackager zips and that the Windows driver installer writes to.
        single<NativeProxyDetector> {
            NativeProxyDetector(Paths.get(getProperty<String>("datadir"), "logs").toAbsolutePath().toString())
        }
        single<GetProxyConfiguration> {
            GetProxyConfiguration(get<NativeProxyDetector>())
        }
        // This check uses its own client: a 5-second timeout (5000 after inWholeMilliseconds),
        // null as the second config argument and NullProxyAuthenticator. It therefore needs
        // nothing from the desktop module's proxy detection, and every dependency it resolves
        // lives in this startup module.
        single<OtherDARunningServiceImpl> {
            val otherDAHttpClient =
                HttpClient(
                    OkHttp,
                    httpClientConfig(5.seconds.inWholeMilliseconds, null, NullProxyAuthenticator()),
                )
            OtherDARunningServiceImpl(
                config = get<AppConfig>(named("static")),
                httpClient = otherDAHttpClient,
            )
        } bind OtherDARunningService::class
    }

/**
 * Zips the log directories into a new temporary file named logs-*.zip and hands its absolute path,
 * with the throwable, to CrashReporter.instance. It resolves LogsDirectoryPackager through
 * getKoinInstance, so it works only once the startup module is loaded. The native helper factories
 * below call it when their library fails.
 */
fun reportToSentryWithLogs(ex: Throwable) {
    val logsDirectoryPackager = getKoinInstance<LogsDirectoryPackager>()
    val zipFile = File.createTempFile("logs-", ".zip")
    logsDirectoryPackager.zipLogs(zipFile)
    CrashReporter.instance.captureExceptionWithLogs(ex, zipFile.absolutePath)
}

/**
 * Definitions for the running app, resolved against startupModule's singletons. Declaration order
 * does not decide creation order: each single is built on its first get, and the get calls inside
 * a definition build its dependencies first.
 */
val desktopAppModule =
    module {
    // The factory functions below register what the start and the services resolve.
    single { createProxyAuthenticator(it) }
    // The one client returned by get<HttpClient>(). The firmware update service resolves it
    // explicitly, and TTS derives its decompressing client from it.
    single { createHttpClient(it) }
    single { createAppDirs(it) }
    // One RcuButtonProviderImpl serves both as RcuButtonProvider and as KeyEventDispatcher.
    // KeyEventProcessorImpl receives it as the button provider, and HidVendorEventsProcessor
    // receives it as the dispatcher.
    single { createRcuButtonProvider(it) } binds arrayOf(RcuButtonProvider::class, KeyEventDispatcher::class)
    single { createPeerIdProvider(it) } bind PeerIdProvider::class
    single { createAuthProvider(it) } bind AuthProvider::class
    // StageConfig needs a stored region (see createStageConfig). Most services here read it, so
    // nothing that depends on it can be built before a region is saved.
    single { createStageConfig(it) }
    single { createNativeVolumeController(this, it) }
    single { createVolumeStreamHelper(this, it) }
    single { createMuteStreamHelper(this, it) }
    single { createAudioStreamController(this, it) }
    single { createDateTimeProvider(this, it) }
    // Also bound as FirmwareUpdateManager, the type that createFirmwareUpdateService resolves.
    single { createOriginFirmwareUpdateManager(it) } bind FirmwareUpdateManager::class
    // The same instance is handed to RestartFunctionNotificationDecorator, so restarts and other
    // broadcasts go through one use case.
    single { createQuitOrRestartBroadcastUseCase(it) } bind QuitOrRestartBroadcastUseCase::class
    single { createOriginUserProvider(it) } bind UserProvider::class
    single { createSoloScreenCaptureHelper(it) }
    single { createOpenScreenCaptureSettings(it) }
    single { createWebSocketCommandLocator(it) }
    // The flow is registered under its own type and as BrowserConnectionState. The rate limiter
    // and the chat agent resolve it by the latter type, and the connection state updater by the
    // former, so all of them share one flow.
    single { createBrowserWebSocketConnectionStateFlow(it) } bind BrowserConnectionState::class
    single { createBrowserWebSocketRateLimiter(it) }
    single { createHttpServer(it) }
    single { createRobot(it) }
    single { createDesktopWrapper(it) } bind DesktopWrapper::class
    single { createDeviceDataDao(it) } bind DeviceDataDao::class
    single { createTokenDataDao(it) } bind TokenDataDao::class
    single { createProxyCredentialsDataDao(it) } bind ProxyCredentialsDataDao::class
    single { createLoggingEventDao(it) } bind LoggingEventDao::class
    single { createPersistentConfigDao(it) } bind PersistentConfigDao::class
    single { createFtueDao(it) } bind FtueDao::class
    // USBProviderImpl needs the device registry, the driver installer and the HID controller. The
    // two remote info providers below are read off this instance, so resolving either of them
    // builds the whole USB stack first.
    single { createUsbProviderImpl(this, it) } bind USBProvider::class
    single { createUsbStaticRemoteInfoProvider(this, it) }
    single { createUsbRemoteInfoProvider(this, it) }
    single { createNortadorDeviceRegistryImpl(this, it) } bind NortadorDeviceRegistry::class
    single { createUsbDriverInstaller(this, it) }
    single { createLongPressService(this, it) }
    single { createKeyCodesHandlerCache(this, it) }
    // The processor resolves the key-code cache, which collects every DesktopAppAgent, so the
    // first resolution of KeyEventProcessor builds all agents. Its keyEventPropagator is shared by
    // the frozen-check hook, the activity hook, the client core and the speech session manager.
    single { createKeyEventProcessorImpl(this, it) } bind KeyEventProcessor::class
    single { createHidVendorEventsProcessor(this, it) }
    // A factory, so each lookup gets a new GetHostName.
    factory { GetHostName() }
    single { HardwareProvidersDefinition()(this, it) }

    // The FeatureFlagsService alias near the end of the start region returns this instance, so
    // both types share it.
    single { FeatureFlagsServiceImpl(get()) }

    single {
        MsixInstallationInformationImpl()
    }

    single { InstantHelper(get<StageConfig>()) }

    // Registered only as the implementation; RefreshTokenProvider resolves to it through the alias
    // further down. ObserveLoginStateUseCaseImpl takes the provider through inject(), so building
    // the login use case does not build this provider and its StateHandler.
    single {
        RefreshTokenProviderImpl(
            get<TokenDataDao>(),
            get<OAuth2Helper>(),
            get<StateHandler>(),
            get<InstantHelper>()
        )
    }

    // The second argument converts authWorkerSchedule from minutes to milliseconds: a schedule of
    // 15 gives 900000. The InternalStateHandler lambda calls interruptDelay() on this same
    // singleton.
    single {
        RestoreStateHook(
            get<RefreshTokenProvider>(),
            get<StageConfig>().applicationConfig.authWorkerSchedule.minutes.inWholeMilliseconds
        )
    }

    // Takes the shared key event stream and a 30-second value passed as 30000 milliseconds, along
    // with the restart function, the static remote info, the crash reporter and the thread dump
    // recorder. Resolving it builds the KeyEventProcessor and, through it, every agent.
    single {
        RCUFrozenCheckHook(
            get<KeyEventProcessor>().keyEventPropagator,
            30.seconds.inWholeMilliseconds,
            get<RestartFunction>(),
            get<USBStaticRemoteInfoProvider>(),
            get<CrashReporter>(),
            get<ThreadDumpRecorder>()
        ) {
            // The remote stopped responding: quit with an error dialog.
            AppErrorExit.exitWithDialog(ExitStatus.RcuFrozen, Strings.DIALOG_RCU_FROZEN_MESSAGE)
        }
    }

    // Built from the feature flag service and the encrypted flag DAO, both resolved through their
    // aliases. The fetch hook, the dice agent, the speech session manager and the firmware sync
    // hook all read this one instance.
    single { RemoteConfig(get<FeatureFlagsService>(), get<EncryptedFeatureFlagsDao>()) }

    single {
        FetchRemoteConfigHook(
            get<RemoteConfig>(),
            get<StageConfig>(),
            get<ObserveLoginStateUseCase>()
        )
    }

    single { ShortcutHook(
        shortcutService = get(),
        instantHelper = get(),
        observeLoginStateUseCase = get()
    ) }

    // Chosen by host: macOS and Windows get their own listeners, and any other host gets the null
    // implementation. The choice is fixed once the singleton exists.
    single<ForegroundAppListenerService> {
        when (HostOS.hostOs) {
            OS.MacOS -> MacForegroundAppListenerServiceImpl()
            OS.Windows -> WindowsForegroundAppListenerServiceImpl()
            else -> NullForegroundAppListenerServiceImpl()
        }
    }

    // getAll() gathers every definition bound to the element type the constructor takes, so an
    // agent joins the repository by being bound to that type rather than by being listed here. The
    // overlay states and the timers logic are the same singletons the overlay agents and timers
    // agent use.
    single {
        AgentRepositoryImpl(
            agents = getAll(),
            annotationsOverlayState = get(),
            spotlightOverlayState = get(),
            extendedTimersBL = get(),

        )
    } bind AgentRepository::class

    // The chat agent, KeyCombo and the browser connection state updater all resolve this one
    // sender, so messages to the extension leave through a single object.
    single {
        BrowserSenderImpl(
            browserApplicationService = get(),
            browserConnectionState = get(),
        )
    } bind BrowserSender::class

    // These handlers are factories, so every lookup builds a fresh one; only the bookmark handler
    // is a single.
    factory { CloseTabsIntentHandler(searchService = get()) }
    factory { NavigateTabIntentHandler(searchService = get()) }
    factory { OpenIntentHandler(searchService = get()) }
    factory { ScrollIntentHandler() }
    single { OpenBookmarkIntentHandler() }

    // The host OS is passed directly rather than resolved through Koin; the same ExtendedTimersBL
    // singleton also reaches the repository and the timers agent.
    single {
        VolumeAgent(
            audioStreamController = get(),
            soundEffectPlayer = get(),
            keyboardService = get(),
            textToSpeechPlayer = get(),
            extendedTimersBL = get(),
            os = HostOS.hostOs
        )
    }

    // region Operations
    single { TickerFactory(CoroutineScope(Dispatchers.Default)) }

    // Its scope runs on Dispatchers.Main, so its coroutines resume on the main dispatcher, which
    // needs a main-dispatcher module on the classpath. The ticker factory it takes uses
    // Dispatchers.Default instead.
    single<ExtendedTimersBL> {
        ExtendedTimersBL(
            tickerFactory = get(),
            provider = get(),
            soundEffectPlayer = get(),
            scope = CoroutineScope(Dispatchers.Main)
        )
    }
    // endregion

    // endregion

    // region TTS
    single {
        // ttsUrl comes from the stage's environment config, so this singleton can only exist once
        // StageConfig can be built.
        val ttsUrl = get<StageConfig>().environmentConfig.ttsUrl
        // use a client with decompression for TTS usages.
        val decompressingHttpClient = get<HttpClient>().config {
            install(ContentEncoding) {
                gzip()
                deflate()
            }
        }
        // The same ttsUrl is handed to both NortadorTtsImpl and its HTTP service.
        NortadorTtsImpl(
            baseUrl = ttsUrl,
            ttsService = TtsHttpServiceImpl(
                baseUrl = ttsUrl,
                httpClient = decompressingHttpClient
            )
        )
    } bind NortadorTts::class

    single { JvmTextToSpeechPlayableFactory(get()) } bind TextToSpeechPlayableFactory::class

    single { TextToSpeechPlayerImpl(get()) } bind TextToSpeechPlayer::class

    // The agent is also exposed further down as a qualified DesktopAppAgent and as
    // ObserveTextToSpeechRequestUseCase, and both resolve to this instance.
    single { TextToSpeechAgent(get()) }

    // endregion

    // endregion

    // region Use Cases
    single {
        // Runs on its own Default-dispatcher scope. The refresh provider arrives as a Lazy, so it
        // is built only when the use case first needs it. ObserveLoginStateUseCase is an alias to
        // this instance, and the login request builder, the OriginUserProvider and the connection
        // state updater read it.
        ObserveLoginStateUseCaseImpl(
            tokenDataDao = get(),
            refreshTokenProvider = inject(),
            scope = CoroutineScope(Dispatchers.Default)
        )
    }

    single {
        ObserveConnectionStateCircuitBreakerUseCaseImpl()
    } bind ObserveConnectionStateCircuitBreakerUseCase::class

    single {
        ObserveUserInputErrorEventsImpl()
    }

    // Follows the dongle through the peer id provider on a Default scope. The speech session
    // manager reads its isConnected flow, and the battery hook takes the whole object.
    single {
        DongleState(
            peerIdProvider = get(),
            scope = CoroutineScope(Dispatchers.Default)
        )
    }
    // Registered under its own type, then aliased as a qualified DesktopAppAgent and as
    // ObserveReminderUseCase, all resolving to one instance.
    single { ReminderAgent() }

    // endregion

    // region Use Cases
    single { OpenLoginPageImpl(get(), get(), get()) }
    // The first argument is the CoroutineScope registered under the name viewModelScope;
    // resolution fails unless a loaded module provides that definition.
    single { OpenProxyCredentialsConfigurationImpl(get(named("viewModelScope")), get(), get()) }
    single { OpenLogoutPageImpl(get(), get()) }
    // endregion

    // Scope shared by the log layouts
    val logbackCoroutineScope = CoroutineScope(Dispatchers.IO)

    // Each of these DAOs takes one argument by type. ShortcutDataDaoImpl and
    // EncryptedFeatureFlagsDaoImpl are reached by interface through the aliases near the end of
    // the start region. The update service takes ApplicationVersionMetaDataDaoImpl by its
    // implementation type.
    single { ShortcutDataDaoImpl(get(), get()) }
    single { EncryptedFeatureFlagsDaoImpl(get()) }
    single { ApplicationVersionMetaDataDaoImpl(get()) }
    single { RecommendationSettingsDaoImpl(get()) }
    single { ScreensConfigurationDaoImpl(get()) }

    // Both listeners are built up front, the storing one writing under the absolute datadir/audios
    // path. The locator holds them keyed by a boolean.
    single {
        val locator = SpeechListenerLocator(
            mapOf(
                false to NoOpSpeechListener(),
                true to AudioStoreSpeechListener(Paths.get(getProperty<String>("datadir"), "audios").toAbsolutePath().toString())
            ),
            get()
        )
        locator
    }

    single { AnalyticsContextState() }
    // The producer name passed here is the same literal as METRIC_PRODUCER_ID. AnalyticsLogger is
    // aliased to this instance, and OverlayEventsImpl takes it by implementation type, so both
    // paths reach one logger.
    single { DefaultAnalyticsLoggerImpl("DesktopApp", get()) }

    // SERVICES
    singleOf(::OpenPrivacyPolicyPageImpl)
    // singleOf resolves every constructor parameter with get(), so these page openers get whatever
    // their constructors declare.
    singleOf(::OpenDiagnosticPageImpl)
    singleOf(::OpenTermsAndConditionsPageImpl)
    singleOf(::OpenTeacherToolkitPageImpl)
    singleOf(::OpenReminderLinkImpl)
    singleOf(::OpenGetBrowserExtensionPageImpl)

    // The reminder decorator wraps a host-specific opener. The macOS and Windows openers use the
    // desktop wrapper, and any other host gets the dummy with the host passed in. Only the
    // decorator type is registered.
    single<OpenAccessibilitySettingsReminderDecorator> {
        return@single OpenAccessibilitySettingsReminderDecorator(
            wrapped = when (HostOS.hostOs) {
                OS.MacOS -> OpenMacAccessibilitySettings(desktopWrapper = get())
                OS.Windows -> OpenWindowsAccessibilitySettings(desktopWrapper = get())
                else -> OpenAccessibilitySettingsDummy(hostOs = HostOS.hostOs)
            },
            reminderUseCase = get()
        )
    }
    singleOf(::ObserveWidgetCommandsUseCaseImpl)
    singleOf(::ObserveProxyRequestCredentialsStateUseCaseImpl)
    singleOf(::ObserveLocalServerErrorsImpl)
    // Native helper: load failures are reported before being rethrown
    single<SoloUIHelper> {
        @Suppress("TooGenericExceptionCaught")
        try {
            // An instance whose interface failed to initialize is still returned after the report.
            // An invalid interface that records no exception is returned without any report.
            return@single SoloUIHelper().apply {
                val e = _getInterfaceInstantiationException()
                if (!_isInterfaceValid() && e != null) {
                    reportToSentryWithLogs(e)
                }
            }
        } catch (e: UnsatisfiedLinkError) {
            reportToSentryWithLogs(e)
            throw e
        }
    }
    // factoryOf with bind makes each GetApplicationName lookup build a new SoloGetApplicationName.
    factoryOf(::SoloGetApplicationName) { bind<GetApplicationName>() }
    // A factory: each resolution builds a new screen getter over the screens configuration DAO for
    // this host.
    factory<GetSoloApplicationScreen> {
        GetSoloApplicationScreen(
            os = HostOS.hostOs,
            screenConfigurationDao = get()
        )
    }
    single<SoloAppWrapper> {
        SoloAppWrapper(desktopWrapper = get())
    }
    single<ThreadDumpRecorder> {
        return@single ThreadDumpRecorder()
    }
    // Factories, so each injection gets a new GetDeviceId and a new post-initialization setup.
    factoryOf(::GetDeviceId)
    factoryOf(::CrashReporterPostInitializationSetup)

    // TranscriptionModeService is aliased to this instance near the end of the start region, so
    // the transcription mode agent and anyone resolving the interface share it.
    single { TranscriptionModeServiceImpl(get(), get(), get()) }

    // RCUService is aliased to this instance in the remote region.
    single {
        RCUServiceImpl(
            usbProvider = get<USBProvider>()
        )
    }

    factory { SearchIntentHandler() }

    factory { WeatherIntentHandler(searchService = get()) }

    // The browser agent, the transcription mode agent and the recommendation tracker observe
    // transcriptions through this one instance.
    single { ObserveUserTranscriptionUseCaseImpl(get()) } bind ObserveUserTranscriptionUseCase::class

    singleOf(::OpenInstallDriverImpl)

    // On macOS the permission status, the access request and the OS version check are new objects
    // made here, while every other host gets GrantedMicrophoneAccessUseCase. The speech session
    // manager reads hasRecordPermissions from whichever was chosen.
    single<ObserveMicrophonePermissionsStateUseCase> {
        when (HostOS.hostOs) {
            OS.MacOS -> MacMicrophoneAccessUseCase(
                desktopWrapper = get(),
                getPermissionStatus = GetPermissionStatus(),
                requestAccessForPermissionType = RequestAccessForPermissionType(),
                getMacOSVersion = GetMacOSVersion()
            )

            else -> GrantedMicrophoneAccessUseCase()
        }
    }

    // Registered as the implementation; ObserveDongleConnectionStateUseCase is aliased to it in
    // the remote region.
    singleOf(::ObserveDongleConnectionStateUseCaseImpl)

    // Resolving the wrapper resolves the SoloUIHelper definition, with its report on native
    // failures, and a fresh application-name getter.
    single<SoloUIHelperWrapper> {
        SoloUIHelperWrapper(
            soloUIHelper = get(),
            solGetAppName = get()
        )
    }

    // A factory, so each lookup gets a new permissions object for the current host.
    factory<AccessibilityPermissions> {
        AccessibilityPermissions(hostOs = HostOS.hostOs)
    }

    // Its scope runs on Dispatchers.Main. Only the implementation type is registered here.
    single<ObserveAccessibilityPermissionsUseCaseImpl> {
        ObserveAccessibilityPermissionsUseCaseImpl(
            accessibilityPermissions = get(),
            scope = CoroutineScope(Dispatchers.Main)
        )
    }

    // Runs on its own Default scope and takes the circuit-breaker use case registered above.
    // OriginUserProvider resolves the use case by its interface type.
    single {
        ObserveConnectionStateUseCaseImpl(
            coreClient = get(),
            scope = CoroutineScope(Dispatchers.Default),
            observeConnectionStateCircuitBreakerUseCase = get()
        )
    }

    // region start
    // The list keeps the order written here.
    single {
        // Building the composite resolves all nine hooks at once, along with their dependencies,
        // among them the key event processor and its agents, the update service and the firmware
        // services.
        HookComposite(
            listOf<Hook>(
                get<RestoreStateHook>(),
                get<CheckForUpdatesHook>(),
                get<FirmwareUpdatesSyncHook>(),
                get<RCUFrozenCheckHook>(),
                get<ShortcutHook>(),
                get<FetchRemoteConfigHook>(),
                get<RCUBatteryLevelHook>(),
                get<SetMacOsStartupItemOneShotHook>(),
                get<UserActivityTrackingHook>()
            )
        )
    }

    // The macOS startup item hook is built on every host, because the composite lists it
    // unconditionally.
    single { SetMacOsStartupItemOneShotHook(observeMacOsStartupItemNotificationUseCase = get()) }

    // The hook shares the propagator owned by the KeyEventProcessor singleton; it only records
    // activity, so its schedule never comes round again.
    single { UserActivityTrackingHook(keyEventPropagator = get<KeyEventProcessor>().keyEventPropagator, scheduleTimeInMs = Long.MAX_VALUE) }

    // inject() hands over a lazy reference, so the transcriptions are resolved on first start.
    single { TranscriptionServiceImpl(inject()) } bind TranscriptionService::class

    // Only Windows checks the remote connection, on a Default scope with the USB provider and the
    // dongle use case. Other hosts get the dummy.
    single<RCUConnectionCheckService> {
        when (HostOS.hostOs) {
            OS.Windows -> WindowsRCUConnectionCheckServiceImpl(
                usbProvider = get<USBProvider>(),
                observeDongleConnectionStateUseCase = get(),
                scope = CoroutineScope(Dispatchers.Default)
            )
            else -> DummyRCUConnectionCheckServiceImpl()
        }
    }

    // Whatever the host, the chosen restart function is wrapped in a decorator that also takes the
    // quit-or-restart broadcast use case. Every RestartFunction lookup, from updates, the frozen
    // check and localization, therefore gets the decorated one.
    single<RestartFunction> {
        when (HostOS.hostOs) {
            OS.MacOS -> MacRestartFunction(get())
            OS.Windows -> WindowsRestartFunction(get())
            else -> BaseRestartFunction(get())
        }.let { RestartFunctionNotificationDecorator(it, get<QuitOrRestartBroadcastUseCase>()) }
    }

    single { ObserveTranscriptionModeUseCaseImpl(get()) } bind ObserveTranscriptionModeUseCase::class

    // A factory, so the stored product type is read again on every resolution. SOLO and NEMO get a
    // CoreSDKStateHandler, and UNDEFINED throws. The final lambda lets the handler call
    // interruptDelay() on the singleton RestoreStateHook.
    factory<InternalStateHandler> {
        when (get<PersistentConfigDao>().get().productType.getOrDefault()) {
            ProductType.SOLO, ProductType.NEMO -> CoreSDKStateHandler(
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                {
                    get<RestoreStateHook>().interruptDelay()
                }
            )
            ProductType.UNDEFINED -> throw Exception("StateHandler cannot be get without setting NEMO or SOLO")
        }
    }
    // Five constructor arguments are resolved by type. The refresh token provider takes this
    // instance.
    single { StateHandler(get(), get(), get(), get(), get()) }

    // OAuth2Helper is what the refresh token provider uses. The REST services client is shared by
    // search, feedback, shortcuts, localization, the chat agent and screen capture.
    single { createOAuth2Helper(it) }
    single { createNortadorRestServicesClient(it) }
    single { createLocalizationService(it) } bind LocalizationService::class
    single { createKeyboardService(it) } bind KeyboardService::class
    single { createKeyStrokeMapper(it) }
    single { createShortcutService(it) } bind ShortcutService::class
    single { createSearchService(it) } bind SearchService::class
    single { createFeedbackService(it) } bind FeedbackService::class

    // The implementations registered above, under the types their callers resolve
    single<RefreshTokenProvider> { get<RefreshTokenProviderImpl>() }
    single<ObserveLoginStateUseCase> { get<ObserveLoginStateUseCaseImpl>() }
    single<FeatureFlagsService> { get<FeatureFlagsServiceImpl>() }
    single<EncryptedFeatureFlagsDao> { get<EncryptedFeatureFlagsDaoImpl>() }
    single<ShortcutDataDao> { get<ShortcutDataDaoImpl>() }
    single<TranscriptionModeService> { get<TranscriptionModeServiceImpl>() }
    // endregion

    // region diagnostics
    single {
        // Each observe argument resolves a use case by type. The service is built once and is
        // reachable as DiagnosticService.
        DiagnosticServiceImpl(
            observeConnectionStateUseCase = get(),
            observeLoginStateUseCase = get(),
            observeDongleConnectionStateUseCase = get(),
            observeBrowserExtensionUseCase = get(),
            observeAccessibilityPermissionsUseCase = get(),
            observeWebServerStartedUseCase = get(),
            observeMicrophonePermissionsUseCase = get(),
        )
    } bind DiagnosticService::class
    // The HttpClientBuilder registered here is the one the whitelist and speed checkers use.
    single { OriginHttpClientBuilderDefinition()(this, it) } bind HttpClientBuilder::class
    single { createOriginSystemProvider(it) } bind SystemProvider::class
    single { createOriginRcuProvider(it) } bind RCUProvider::class
    single { createOriginDongleProvider(it) } bind DongleProvider::class
    // The runner resolves the system, RCU and dongle providers registered just above; see
    // createDiagnosticsRunner.
    single { createDiagnosticsRunner(it) }
    single { LogFileUploaderDefinition()(this, it) }

    single<MsixInstallationInformation> { get<MsixInstallationInformationImpl>() }

    // macOS is marked updatable. Windows is not, and it takes forceUpdate from the MSIX
    // installation type. Linux gets a dummy.
    single<UpdateServiceCompanion> {
        when (HostOS.hostOs) {
            OS.MacOS -> UpdateServiceCompanionConveyorNativeImpl(updatable = true)
            OS.Windows -> UpdateServiceCompanionConveyorNativeImpl(
                updatable = false,
                forceUpdate = lazy {
                    // runBlocking holds the calling thread until the MSIX check finishes. Being
                    // inside lazy, it runs only on the first read, and later reads reuse that result.
                    runBlocking {
                        // forceUpdate is true only when the installation type is
                        // InstalledNotAutoUpdatable; any other type gives false.
                        get<MsixInstallationInformationImpl>().getInstallationType() == InstallationType.InstalledNotAutoUpdatable
                    }
                }
            )
            OS.Linux -> UpdateServiceCompanionDummyImpl()
        }
    }

    // The version metadata DAO is taken by its implementation type, because
    // ApplicationVersionMetaDataDaoImpl is registered without bind.
    single {
        UpdateServiceImpl(
            config = get(),
            httpClient = get(),
            restartFunction = get(),
            applicationVersionMetaDataDao = get<ApplicationVersionMetaDataDaoImpl>(),
            updateServiceCompanion = get(),
        )
    } bind UpdateService::class

    // The last argument converts checkForUpdatesPeriod from minutes to milliseconds: a period of
    // 60 gives 3600000.
    single {
        CheckForUpdatesHook(
            get<StageConfig>(),
            get<UpdateService>(),
            get<RequestAttentionNotificationUseCase>(),
            get<StatusDiagnosticEvents>(),
            get<MsixInstallationInformation>(),
            get<StageConfig>().applicationConfig.checkForUpdatesPeriod.minutes.inWholeMilliseconds
        )
    }
    // endregion

    // region browser
    single {
        // Three browsers are known, in this order, and each is told the host OS. Lookup,
        // foreground switching and the application service all work from this one list.
        val browsers = listOf<BaseBrowserApplication>(
            ChromeBrowserApplication(get(), HostOS.hostOs),
            ChromiumBrowserApplication(get(), HostOS.hostOs),
            EdgeBrowserApplication(get(), HostOS.hostOs),
        )
        BrowserApplications(browsers)
    }

    single {
        BrowserSetForegroundServiceImpl(
            hostOS = HostOS.hostOs,
            browserApplications = get<BrowserApplications>(),
            browserApplicationService = get(),
        )
    } bind BrowserSetForegroundService::class

    // Browser configuration is stored in the same preferences file as the other DAOs.
    single { BrowserApplicationConfigDaoImpl(preferencesFileStorage = get()) } bind BrowserApplicationConfigDao::class

    single { BrowserLookupImpl(browserApplications = get(), hostOs = HostOS.hostOs) } bind BrowserLookup::class

    single { createBrowserApplicationService(it) } bind BrowserApplicationService::class

    // The three transcription use cases come in as Lazy values, and the message handlers are every
    // MessageHandler definition, collected into a set. The same object is the InternalBrowserAgent
    // that the command locator and connection state use, and the WebAgentRouter that the SOLO core
    // takes.
    single { BrowserAgent(
        sender = get(),
        deviceDataDao = get(),
        browserConnectionState = get(),
        messageHandlers = getAll<MessageHandler>().toSet(),
        config = get(),
        nortadorServicesClient = get(),
        observeUserTranscriptionUseCase = inject(),
        observeTranscriptionModeUseCase = inject(),
        observeTranscriptionRenderUseCase = inject(),
        keyboardService = get(),
    ) } binds arrayOf(DesktopAppAgent::class, InternalBrowserAgent::class, org.nortador.core.webagentrouter.WebAgentRouter::class)

    // The intent handlers registered above, as the agent's MessageHandlers; the bookmark handler is
    // one instance, so the extension's disambiguation reaches the chain it cached.
    factory<MessageHandler>(named("closeTabs")) { get<CloseTabsIntentHandler>() }
    factory<MessageHandler>(named("navigateTab")) { get<NavigateTabIntentHandler>() }
    factory<MessageHandler>(named("open")) { get<OpenIntentHandler>() }
    factory<MessageHandler>(named("scroll")) { get<ScrollIntentHandler>() }
    factory<MessageHandler>(named("search")) { get<SearchIntentHandler>() }
    factory<MessageHandler>(named("weather")) { get<WeatherIntentHandler>() }
    // The bookmark mapping resolves the single handler, unlike the six mappings above, which build
    // fresh factory instances.
    factory<MessageHandler>(named("openBookmark")) { get<OpenBookmarkIntentHandler>() }
    factory<DisambiguationFromCEHandler>(named("openBookmark")) { get<OpenBookmarkIntentHandler>() }

    // The updater combines the raw connection flow, login state, product type handler, browser
    // agent, browser service and sender; see createBrowserWebSocketConnectionState.
    single { createBrowserWebSocketConnectionState(it) } bind BrowserConnectionStateUpdater::class

    single { ProductTypeHandler(get(), get(), get()) }

    // SupervisorJob keeps one failed child coroutine from cancelling the others in the tracker's
    // IO scope.
    single {
        RecommendationMetricTrackerImpl(
            get<AnalyticsLogger>(),
            get<ObserveUserTranscriptionUseCase>(),
            get(),
            CoroutineScope(SupervisorJob() + Dispatchers.IO)
        )
    } bind RecommendationEvents::class
    // endregion

    // region agents
    // The cloud core: the primary core of this SOLO device, connected by the state handler on login.
    single { createClientCore(this, it) }
    // The cast throws ClassCastException if the registered ClientCore is not a PrimaryClientCore.
    single { get<ClientCore>() as PrimaryClientCore }
    // The NEMO core's connect call in createClientCore uses this request builder.
    single<suspend (RequestBuilder) -> Unit> { createLoginRequestBuilder() }
    // The factory's result is cast, so a result of another type throws ClassCastException when
    // this single is first resolved.
    single<ProxyAwareHttpClientBuilder> { OriginProxyAwareHttpClientBuilderFactory()(this, it) as ProxyAwareHttpClientBuilder }
    single<AnalyticsLogger> { get<DefaultAnalyticsLoggerImpl>() }
    factory<ObserveCoreRenderRequestsUseCase> {
        // A factory, so each resolution returns a new use case that looks up ClientCore's
        // renderStream when read.
        object : ObserveCoreRenderRequestsUseCase {
            override val coreRenderRequests get() = get<ClientCore>().renderStream
        }
    }

    // Both lambdas run per request. The token is read fresh, and a missing token raises
    // IllegalStateException with "Token not available". The language tag is the locale currently
    // held in the localization flow.
    single {
        TextToSpeechRepositoryImpl(
            service = get(),
            accessToken = {
                get<TokenDataDao>().get().accessToken
                    ?: error("Token not available")
            },
            languageTag = {
                get<LocalizationService>().localizationContextFlow.value.locale
            }
        )
    } bind TextToSpeechRepository::class
    // One instance answers both DataPlatformEvents and ClickEvents. The USB provider and the chat
    // agent report through it.
    single { DataPlatformEventsImpl(get()) } binds arrayOf(DataPlatformEvents::class, ClickEvents::class)
    single { createSoundEffectPlayer(this, it) }
    single { createNativeMuteController(this, it) }
    single { DateTimeUtteranceDefinition(this, it) }

    // The agents; each is bound as DesktopAppAgent, so that the agent repository and the key
    // handlers gather it, and as the use cases the views observe.
    single { createChatAgent() } binds arrayOf(DesktopAppAgent::class, ChatHandler::class, ChatState::class)
    single { createPersonalityAgent(this, it) } bind DesktopAppAgent::class
    single { createUserGesturesAgent(this, it) } binds arrayOf(DesktopAppAgent::class, ObserveHideAnyStickyNotification::class)
    single { createOverlayAgent(this, it) } binds arrayOf(DesktopAppAgent::class, ObserveRCUEventsUseCase::class)
    single { createFeedbackAgent(this, it) } binds arrayOf(DesktopAppAgent::class, ObserveFeedbackUseCase::class)
    single { createTranscriptionModeAgent(this, it) } binds arrayOf(DesktopAppAgent::class, ObserveTranscriptionRenderUseCase::class)
    single { createHelpAgent(this, it) } bind DesktopAppAgent::class
    single { createRoutineClientAgent(this, it) } bind DesktopAppAgent::class
    // The speech, reminder and volume agents are defined above under their own types.
    single<DesktopAppAgent>(named<TextToSpeechAgent>()) { get<TextToSpeechAgent>() }
    single<ObserveTextToSpeechRequestUseCase> { get<TextToSpeechAgent>() }
    single<DesktopAppAgent>(named<ReminderAgent>()) { get<ReminderAgent>() }
    single<ObserveReminderUseCase> { get<ReminderAgent>() }
    single<DesktopAppAgent>(named<VolumeAgent>()) { get<VolumeAgent>() }
    // endregion

    // region overlays
    single { AnnotationsOverlayStateImplFactory()(this, it) as AnnotationsOverlayStateImpl } bind AnnotationsOverlayState::class
    single { SpotlightOverlayStateImplFactory()(this, it) as SpotlightOverlayStateImpl } bind SpotlightOverlayState::class
    single { AnnotationsAgentFactory()(this, it) as AnnotationsAgent } bind DesktopAppAgent::class
    single { SpotlightAgentFactory()(this, it) as SpotlightAgent } bind DesktopAppAgent::class
    single<DispatcherProvider> { DefaultDispatcherProviderDefinition()(this, it) }
    single { createDiceAgent(it) } bind DesktopAppAgent::class
    // TimerRinger is registered as the timers module's SoundEffectPlayer type, which is separate
    // from the app's SoundEffectPlayer built by createSoundEffectPlayer.
    single { createTimerRinger(this, it) } bind org.nortador.timers.SoundEffectPlayer::class
    single { TimerAlertSystemFactory()(this, it) as TimerAlertSystem } bind AlertSystem::class
    single { TimersResourceProviderFactory()(this, it) as TimersResourceProvider } bind ResourcesProvider::class
    // Wraps a timers agent built inline with lenient JSON, its own Default scope and stop-alarm
    // keys taken as the names of HANDLED_KEYS_ON_TIMER_RING. It shares the ExtendedTimersBL
    // singleton with the volume agent and the agent repository.
    single<DesktopAppExtendedTimersAgent> {
        DesktopAppExtendedTimersAgent(
            extendedTimersBL = get(),
            extendedTimersAgent = ExtendedTimersAgent(
                extendedTimersOperation = get(),
                alertSystem = get(),
                json = Json {
                    ignoreUnknownKeys = true
                },
                scope = CoroutineScope(Dispatchers.Default),
                resourcesProvider = get(),
                stopAlarmKeys = DesktopAppExtendedTimersAgent.HANDLED_KEYS_ON_TIMER_RING.map { it.name },
                userHasNoTimers = "OriginTimer",
                version = "1.3.2"
            )
        )
    } bind DesktopAppAgent::class
    single { createScreenCapture(it) } bind ScreenCapture::class
    single { createScreenCaptureUseCase(it) } bind ScreenCaptureUseCase::class
    // Annotation and spotlight events go to one object, backed by the default analytics logger.
    single { OverlayEventsImpl(get<DefaultAnalyticsLoggerImpl>()) } binds arrayOf(AnnotationsEvents::class, SpotlightEvents::class)
    single<CopyScreenCaptureText> { CopyScreenCaptureTextDefinition()(this, it) }
    single<OpenScreenCaptureSearch> { OpenScreenCaptureSearchDefinition()(this, it) }
    // endregion

    // region remote
    single { createHidVendorEventsController() }
    single<NotifyHidInterfaceErrorUseCase> { get<NotifyHidInterfaceErrorUseCaseImpl>() }
    single { createNativeHookButtonProvider(it) } bind NativeButtonProvider::class
    single<ObserveDongleConnectionStateUseCase> { get<ObserveDongleConnectionStateUseCaseImpl>() }
    single<RCUService> { get<RCUServiceImpl>() }
    // The speech manager is reachable as its own type and as ObserveListeningUseCase; see
    // createSpeechSessionManager.
    single { createSpeechSessionManager() } bind ObserveListeningUseCase::class

    // The same DAO instance goes to the firmware update manager and to the firmware update
    // service.
    single { FirmwareVersionMetaDataDaoImpl(get()) } bind FirmwareVersionMetaDataDao::class
    single { createFirmwareUpdateService(it) } bind FirmwareUpdateService::class

    // inject() returns a Koin Lazy, so the remote info provider is only resolved when the hook
    // first uses it, not when the hook is built.
    single { RCUBatteryLevelHook(
        usbProvider = inject(),
        config = get(),
        dongleState = get(),
    ) } bind ObserveRcuBatteryLevelUseCase::class

    // The last argument converts checkForFirmwareUpdatesHoursPeriod from hours to milliseconds: 24
    // gives 86400000.
    single {
        FirmwareUpdatesSyncHook(
            get<StageConfig>(),
            get<RemoteConfig>(),
            get<FirmwareUpdateService>(),
            get<ObserveDongleConnectionStateUseCase>(),
            get<StageConfig>().applicationConfig.checkForFirmwareUpdatesHoursPeriod.hours.inWholeMilliseconds
        )
    }
    // endregion

}

/**
 * Resolves T from the global Koin context at once, because reading value forces the otherwise lazy
 * inject. params becomes the only definition parameter, even when it is null. Koin must already be
 * started.
 */
inline fun <reified T> getKoinInstance(params: Any? = null): T =
    object : KoinComponent {
        val value: T by inject { parametersOf(params) }
    }.value

/**
 * Works like getKoinInstance, but with a qualifier, for definitions registered under named(...),
 * such as the static AppConfig.
 */
inline fun <reified T> getQualifiedKoinInstance(qualifier: Qualifier, params: Any? = null): T =
    object : KoinComponent {
        val value: T by inject(qualifier) { parametersOf(params) }
    }.value

// Koin definitions for the instant helper, the refresh token provider, the recommendation
// metric tracker, the startup hook composite, the restore state hook, the RCU frozen check
// hook, the remote configuration and the fetch remote config hook.

// Koin definitions for the timers, text-to-speech, login, connection and device-state objects.

/*
 * Factory functions for the Koin dependency wiring of the desktop app. They build
 * services, HTTP clients, proxy handling and input helpers from the scope.
 */

private fun createMediaPlayer(it: Media) = MediaPlayer(it)

private fun configureJson(json: JsonBuilder) {
  json.ignoreUnknownKeys = true
}

private fun configureHttpJson(json: JsonBuilder) {
  json.ignoreUnknownKeys = true
}

/**
 * Asks the detector once for a proxy for a wildcard host. When a configuration is found, requests
 * are authenticated through StandardProxyAuthenticator on its own Default scope; otherwise
 * NullProxyAuthenticator is used. Because the result is a single, the decision stays fixed for the
 * life of the module.
 */
private fun Scope.createProxyAuthenticator(parameters: ParametersHolder): ProxyAuthenticator {
  val getProxyConfiguration: GetProxyConfiguration = get()
  val config = getProxyConfiguration.detectProxyForUrl("https://*.vendor.example")
  return if (config != null) {
    StandardProxyAuthenticator(config, get(), CoroutineScope(Dispatchers.Default))
  } else {
    NullProxyAuthenticator()
  }
}

/**
 * clientTimeout is read in seconds and turned into milliseconds, so 30 becomes 30000. The proxy
 * authenticator chosen above is passed in, so every request through this client follows that proxy
 * decision.
 */
private fun Scope.createHttpClient(parameters: ParametersHolder): HttpClient {
  return HttpClient(
      OkHttp,
      httpClientConfig(
          get<AppConfig>(named("static")).clientTimeout.toDuration(DurationUnit.SECONDS).inWholeMilliseconds,
          get(),
          get<ProxyAuthenticator>(),
      ),
  )
}

private fun Scope.createAppDirs(parameters: ParametersHolder) =
  AppDirsFactory.getInstance()

private fun Scope.createRcuButtonProvider(parameters: ParametersHolder) =
    RcuButtonProviderImpl()

private fun Scope.createPeerIdProvider(parameters: ParametersHolder) = PeerIdProviderImpl(
    get()
)

private fun Scope.createAuthProvider(parameters: ParametersHolder) = AuthProviderImpl()

private fun Scope.createNativeHookButtonProvider(
    parameters: ParametersHolder,
) = NativeHookButtonProvider(get(), get(), get())

/**
 * The first argument is one minute. checkNotNull throws IllegalStateException when RegionDao holds
 * no region, so StageConfig, and everything built from it, can only be resolved after a region is
 * saved.
 */
private fun Scope.createStageConfig(parameters: ParametersHolder) = StageConfig(
    1.toDuration(DurationUnit.MINUTES),
    region = checkNotNull(get<RegionDao>().get()),
)

// Private factory helpers of the Koin module that build the device, chat,
// login and speech components from the scope's registered dependencies.

private fun Scope.createLoginRequestBuilder(): suspend (RequestBuilder) -> Unit {
    // Both dependencies are captured once. On each call the returned lambda suspends in
    // awaitAccessToken until it gets a token, then sets a Bearer authorization header and points
    // the request at the cloud URL.
    val getAccessToken = get<ObserveLoginStateUseCase>()
    val stageConfig = get<StageConfig>()

    return { requestBuilder: RequestBuilder ->
        val accessToken = getAccessToken.awaitAccessToken()
        requestBuilder.addHeader("authorization", "Bearer $accessToken")
        requestBuilder.url(stageConfig.environmentConfig.cloudUrl)
    }
}

/**
 * The chat agent gets the same sender, browser application service and connection state as the
 * browser agent, so chat reaches the extension through those shared objects.
 */
private fun Scope.createChatAgent(): ChatAgent {
    val stageConfig = get<StageConfig>()
    val browserApplicationService = get<BrowserApplicationService>()
    val browserConnectionState = get<BrowserConnectionState>()
    return ChatAgent(
        stageConfig,
        get<BrowserSender>(),
        browserApplicationService,
        browserConnectionState,
        get<NortadorRestServicesClient>(),
        get<TextToSpeechPlayer>(),
        get<DataPlatformEvents>()
    )
}

/**
 * Ignores scope and params; the provider supplies the platform controller.
 */
private fun createNativeVolumeController(scope: Scope, params: ParametersHolder): NativeVolumeController {
    return NativeSystemVolumeControllerProvider.getNativeVolumeController()
}

private fun createVolumeStreamHelper(scope: Scope, params: ParametersHolder): VolumeStreamHelper {
    return VolumeStreamHelper(nativeVolumeController = scope.get())
}

private fun createMuteStreamHelper(scope: Scope, params: ParametersHolder): MuteStreamHelper {
    return MuteStreamHelper(nativeMuteController = scope.get())
}

private fun createAudioStreamController(scope: Scope, params: ParametersHolder): AudioStreamController {
    return AudioStreamController(scope.get(), scope.get())
}

private fun createDateTimeProvider(scope: Scope, params: ParametersHolder): DateTimeProvider = DateTimeProvider()

/**
 * The firmware manager gets the datadir path as a plain string, together with the USB provider,
 * the remote info and the version metadata DAO.
 */
private fun Scope.createOriginFirmwareUpdateManager(parameters: ParametersHolder): OriginFirmwareUpdateManager {
    val usbProvider = get<USBProvider>()
    val remoteInfoProvider = get<USBRemoteInfoProvider>()
    val dataDir = getProperty<String>("datadir")
    return OriginFirmwareUpdateManager(usbProvider, remoteInfoProvider, dataDir, get<FirmwareVersionMetaDataDao>())
}

private fun Scope.createQuitOrRestartBroadcastUseCase(parameters: ParametersHolder): QuitOrRestartBroadcastUseCaseImpl {
    return QuitOrRestartBroadcastUseCaseImpl()
}

private fun Scope.createOriginUserProvider(parameters: ParametersHolder): OriginUserProvider {
    val observeConnectionState = get<ObserveConnectionStateUseCase>()
    return OriginUserProvider(observeConnectionState, get<ObserveLoginStateUseCase>())
}

private fun Scope.createSoloScreenCaptureHelper(parameters: ParametersHolder): SoloScreenCaptureHelper {
    // The helper is backed by a native library; failures to load or initialize it are reported.
    try {
        // An instance whose interface is invalid is still returned after the report. Only an
        // UnsatisfiedLinkError stops resolution, after it has been reported, so every definition
        // that depends on this helper fails with it.
        return SoloScreenCaptureHelper().also {
            val ex = it._getInterfaceInstantiationException()
            if (!it._isInterfaceValid() && ex != null) {
                reportToSentryWithLogs(ex)
            }
        }
    } catch (ex: UnsatisfiedLinkError) {
        reportToSentryWithLogs(ex)
        throw ex
    }
}

/**
 * Only macOS opens the real screen-capture settings; other hosts get a dummy told which host it is
 * on.
 */
private fun Scope.createOpenScreenCaptureSettings(parameters: ParametersHolder): OpenScreenCaptureSettings {
    return when (HostOS.getHostOs()) {
        OS.MacOS -> OpenMacScreenCaptureSettings(get<DesktopWrapper>())
        else -> OpenScreenCaptureSettingsDummy(HostOS.getHostOs())
    }
}

/**
 * The command handlers are handed over in this list order, with KeyCombo and DisambiguationHandler
 * nested inside BaseAction. DisambiguationHandler receives every DisambiguationFromCEHandler,
 * which here is the single bookmark handler. Building the locator builds the browser agent, the
 * agent repository and the chat agent.
 */
private fun Scope.createWebSocketCommandLocator(parameters: ParametersHolder): WebSocketCommandLocator {
    val service = get<KeyboardService>()
    val actionHandlers = listOf<CommandHandler>(
        KeyCombo(service, get<BrowserSender>()),
        DisambiguationHandler(getAll<DisambiguationFromCEHandler>())
    )
    val agent = get<InternalBrowserAgent>()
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

/**
 * The limiter reads the connection flow registered as BrowserConnectionState and reports through
 * the diagnostic events use case.
 */
private fun Scope.createBrowserWebSocketRateLimiter(parameters: ParametersHolder): BrowserWebSocketRateLimiter {
    val state = get<BrowserConnectionState>()
    return BrowserWebSocketRateLimiter(state, get<StatusDiagnosticEvents>())
}

private fun Scope.createHttpServer(parameters: ParametersHolder): HttpServer =
    HttpServer(get<StageConfig>())

/**
 * java.awt.Robot's constructor throws AWTException in a headless environment, so resolving this
 * single fails there.
 */
private fun Scope.createRobot(parameters: ParametersHolder): Robot =
    Robot()

private fun Scope.createDesktopWrapper(parameters: ParametersHolder): DesktopWrapperImpl =
    DesktopWrapperImpl(HostOS.getHostOs())

private fun Scope.createDeviceDataDao(parameters: ParametersHolder): DeviceDataDaoImpl =
    DeviceDataDaoImpl(get<PreferencesFileStorage>())

/**
 * Token data combines the credential store with the preferences file.
 */
private fun Scope.createTokenDataDao(parameters: ParametersHolder): TokenDataDaoImpl {
    val store = get<TokenCredentialsStore>()
    return TokenDataDaoImpl(store, get<PreferencesFileStorage>())
}

private fun Scope.createProxyCredentialsDataDao(parameters: ParametersHolder): ProxyCredentialsDataDaoImpl =
    ProxyCredentialsDataDaoImpl(get<ProxyCredentialsStore>())

private fun Scope.createLoggingEventDao(parameters: ParametersHolder): LoggingEventDaoImpl =
    LoggingEventDaoImpl(get<LoggingEventDatabaseDao>())

private fun Scope.createPersistentConfigDao(parameters: ParametersHolder): PersistentConfigDaoImpl =
    PersistentConfigDaoImpl(get<PreferencesFileStorage>())

private fun Scope.createFtueDao(parameters: ParametersHolder): FtueDaoImpl =
    FtueDaoImpl(get<PreferencesFileStorage>())

/**
 * Six dependencies are resolved by type. The HID controller in turn needs the HID processor, which
 * needs the button provider as its KeyEventDispatcher.
 */
private fun createUsbProviderImpl(scope: Scope, params: ParametersHolder) = USBProviderImpl(
    peerIdProvider = scope.get(),
    deviceDataDao = scope.get(),
    usbDriverInstaller = scope.get(),
    nortadorDeviceRegistry = scope.get(),
    hidVendorEventsController = scope.get(),
    dataPlatformEvents = scope.get(),
)

/**
 * Exposes the provider's own object rather than building a new one, so this single shares its
 * state with USBProvider.
 */
private fun createUsbStaticRemoteInfoProvider(scope: Scope, params: ParametersHolder) =
    scope.get<USBProvider>().usbStaticRemoteInfoProvider

private fun createUsbRemoteInfoProvider(scope: Scope, params: ParametersHolder) =
    scope.get<USBProvider>().usbRemoteInfoProvider

private fun createNortadorDeviceRegistryImpl(scope: Scope, params: ParametersHolder) =
    NortadorDeviceRegistryImpl(appConfig = scope.get<StageConfig>().applicationConfig)

/**
 * On Windows the installer writes logs to datadir/logs and keeps drivers in datadir itself, both
 * as absolute paths. Every other host gets the default installer.
 */
private fun createUsbDriverInstaller(scope: Scope, params: ParametersHolder): USBDriverInstaller =
    when (HostOS.hostOs) {
        OS.Windows -> {
            val logDirectory: Path = Paths.get(scope.getProperty<String>("datadir"), "logs")
            val usbDriversDirectory: Path = Paths.get(scope.getProperty<String>("datadir"))

            WindowsUSBDriverInstaller(
                logDirectory.absolutePathString(),
                usbDriversDirectory.absolutePathString(),
            )
        }
        else -> DefaultUSBDriverInstaller()
    }

private fun createLongPressService(scope: Scope, params: ParametersHolder) =
    LongPressService()

/**
 * getAll resolves every DesktopAppAgent definition when the cache is built, including the
 * qualified aliases of the speech, reminder and volume agents.
 */
private fun createKeyCodesHandlerCache(scope: Scope, params: ParametersHolder) =
    KeyCodesHandlerCache(
        agents = scope.getAll<DesktopAppAgent>(),
    )

/**
 * The user gestures and feedback agents are passed by their concrete types as defaults. Both are
 * the same singletons that are also bound as DesktopAppAgent.
 */
private fun createKeyEventProcessorImpl(scope: Scope, params: ParametersHolder): KeyEventProcessorImpl =
    KeyEventProcessorImpl(
        rcuButtonProvider = scope.get(),
        keyCodesHandlerCache = scope.get(),
        agentRepository = scope.get(),
        padActionDefaultAgent = scope.get<UserGesturesAgent>(),
        feedbackDefaultAgent = scope.get<FeedbackAgent>(),
        peerIdProvider = scope.get(),
        deviceDataDao = scope.get(),
        longPressService = scope.get(),
    )

private fun createHidVendorEventsProcessor(scope: Scope, params: ParametersHolder) =
    HidVendorEventsProcessor(keyEventDispatcher = scope.get())

// Definitions whose classes do not compile yet; they join the module as they do.

// Definitions whose classes do not compile yet; they join the module as they do.

// Definitions whose classes do not compile yet; they join the module as they do.

// Definitions whose classes do not compile yet; they join the module as they do.

// region start functions
private fun Scope.createKeyStrokeMapper(parameters: ParametersHolder): KeyStrokeToKeyCodeMapper {
  // Read once, when the mapper single is built. SOLO gets the Solo mapper, and every other stored
  // type, UNDEFINED included, gets the Nemo mapper. A later change of product type does not swap
  // it.
  val productType = get<PersistentConfigDao>().get().productType.getOrDefault()

  return when (productType) {
    ProductType.SOLO -> SoloNativeHookKeyMapper()
    else -> NemoNativeHookKeyMapper()
  }
}

// The robot is made on the first key press, as a headless JVM has none.
private fun Scope.createKeyboardService(parameters: ParametersHolder) = KeyboardServiceImpl(
    robot = inject(),
    hostOS = HostOS.hostOs,
    stageConfig = get(),
)

/**
 * The client core is resolved lazily under a lock, so the first use from any thread builds it
 * once. The user-input error events come by implementation type, as the one
 * ObserveUserInputErrorEventsImpl single.
 */
private fun Scope.createShortcutService(parameters: ParametersHolder) = ShortcutServiceImpl(
    shortcutDataDao = get(),
    nortadorRestServicesClient = get(),
    clientCore = inject(mode = LazyThreadSafetyMode.SYNCHRONIZED),
    observeUserInputErrorEvents = get<ObserveUserInputErrorEventsImpl>(),
    desktopWrapper = get(),
    config = get(),
    transcriptionService = get(),
)

private fun Scope.createSearchService(parameters: ParametersHolder) = SearchServiceImpl(
    nortadorRestServicesClient = get(),
)

private fun Scope.createOAuth2Helper(parameters: ParametersHolder) = OAuth2Helper(
    config = get(),
    client = get(),
)

private fun Scope.createNortadorRestServicesClient(parameters: ParametersHolder) = NortadorRestServicesClient(
    client = get(),
    config = get(),
    tokenDataDao = get(),
)

private fun Scope.createFeedbackService(parameters: ParametersHolder) = FeedbackServiceImpl(
    nortadorRestServicesClient = get(),
)

private fun Scope.createLocalizationService(parameters: ParametersHolder): LocalizationServiceImpl {
    val dao = get<LocaleDao>()
    val regionDao = get<RegionDao>()
    val client = get<NortadorRestServicesClient>()
    // The locale and region DAOs are the same singletons the startup initializer uses. The fourth
    // argument is a Lazy, the fifth a no-op callback and the sixth the restart callback.
    // runCatching catches any Throwable from execute, and runBlocking then holds the caller until
    // the error notification has been triggered.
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
                ?.let { runBlocking { get<ObserveRestartErrorUseCase>().triggerNotifyRestartError() } }
        }
    )
}
// endregion

// region diagnostics functions
private fun Scope.createOriginSystemProvider(parameters: ParametersHolder): OriginSystemProvider {
    // The system provider reads the stage config, the localization service and the device data.
    val config = get<StageConfig>()
    val service = get<LocalizationService>()
    return OriginSystemProvider(config, service, get<DeviceDataDao>())
}

private fun Scope.createOriginRcuProvider(parameters: ParametersHolder): OriginRCUProvider {
    return OriginRCUProvider(get<USBRemoteInfoProvider>())
}

private fun Scope.createOriginDongleProvider(parameters: ParametersHolder): OriginDongleProvider {
    val observeDongleConnectionState = get<ObserveDongleConnectionStateUseCase>()
    return OriginDongleProvider(observeDongleConnectionState, get<USBRemoteInfoProvider>())
}

/**
 * Checkers are handed to the runner in this list order, which gives each its id. The network
 * checkers ask the hosts that this environment's settings name.
 */
private fun Scope.createDiagnosticsRunner(parameters: ParametersHolder): DiagnosticsRunner {
    val environment = get<StageConfig>().environmentConfig
    // A host named twice is checked once, with the port of its last URL.
    val hosts = with(environment) { listOf("https://$authDomain", nortadorRestServicesUrl, workflowsUrl, cloudUrl, chatUrl, ttsUrl) }
        .map { Url(it) }.associate { it.host to it.port }
    return DiagnosticsRunner(
        listOf<Checker>(
            SystemDetailsChecker(get<SystemProvider>()),
            OriginPermissionChecker(
                get<ObserveAccessibilityPermissionsUseCase>(),
                get<ObserveMicrophonePermissionsStateUseCase>()
            ),
            NortadorWhitelistChecker(get<HttpClientBuilder>(), hosts),
            ChromeExtensionChecker(get<ObserveBrowserExtensionConnectionStateUseCase>()),
            SpeedChecker(3000L, 5000L, get<HttpClientBuilder>(), environment.nortadorRestServicesUrl),
            NortadorUserChecker(get<UserProvider>()),
            DongleChecker(get<DongleProvider>()),
            RCUChecker(get<RCUProvider>())
        )
    )
}
// endregion

// region browser functions
private fun Scope.createBrowserApplicationService(parameters: ParametersHolder): BrowserApplicationServiceImpl {
    val dao = get<BrowserApplicationConfigDao>()
    val applications = get<BrowserApplications>()
    return BrowserApplicationServiceImpl(dao, applications, get<BrowserLookup>())
}

/**
 * Builds the updater from six dependencies. The flow it takes is the same single registered as
 * BrowserConnectionState.
 */
private fun Scope.createBrowserWebSocketConnectionState(parameters: ParametersHolder): BrowserWebSocketConnectionState {
    val flow = get<BrowserWebSocketConnectionStateFlow>()
    val observeLoginStateUseCase = get<ObserveLoginStateUseCase>()
    val handler = get<ProductTypeHandler>()
    val agent = get<InternalBrowserAgent>()
    val service = get<BrowserApplicationService>()
    return BrowserWebSocketConnectionState(flow, observeLoginStateUseCase, handler, agent, service, get<BrowserSender>())
}
// endregion

// region agents functions
private fun createClientCore(scope: Scope, it: ParametersHolder): ClientCore {
    val log = KotlinLogging.logger {}

    // Device data and the product type are read once, when the core single is built, and a later
    // change of product type does not rebuild it.
    val deviceData = scope.get<DeviceDataDao>().get()
    val stageConfig = scope.get<StageConfig>()
    val httpClientBuilder = scope.get<ProxyAwareHttpClientBuilder>()
    val authProvider = scope.get<AuthProvider>()
    val agentRepository = scope.get<AgentRepository>()
    val requestBuilderHandler = scope.get<suspend (RequestBuilder) -> Unit>()
    // distinctUntilChanged drops a key event equal to the one just before it, so a sequence A, A,
    // B reaches the core as A, B.
    val interceptedKeyEvent = KeyEventMapFlow(
        scope
            .get<KeyEventProcessor>()
            .keyEventPropagator
            .distinctUntilChanged()
    )

    log.debug { "Device ID for this client: ${deviceData.deviceId}" }
    log.debug { "Generated alternate ID: ${deviceData.alternateId}" }

    val config = scope.get<PersistentConfigDao>().get()
    val type = config.productType.getOrDefault()

    // SOLO builds the primary core with the backend app name, version, router and localization
    // flow. NEMO builds a secondary core fed by the peer id stream and starts connect at once. Any
    // other type, which here means UNDEFINED, throws.
    return when (type) {
        ProductType.SOLO -> Nortador.primary(
            HostOS.hostOs.name.uppercase(),
            stageConfig.applicationConfig.deviceName,
            stageConfig.applicationConfig.appNameForBackend,
            stageConfig.applicationConfig.appVersion,
            authProvider.authStream,
            deviceData.deviceId,
            deviceData.alternateId,
            scope.get<WebAgentRouter>(),
            agentRepository.agentStream,
            agentRepository.foregroundAgentStream,
            interceptedKeyEvent,
            ProxyAwareOkhttpWebSocketSessionFactory(httpClientBuilder),
            scope.get(),
            scope.get<LocalizationService>().localizationContextFlow
        )
        ProductType.NEMO -> {
            val peerIdProvider = scope.get<PeerIdProvider>()
            val stage = scope.get<StageConfig>()

            Nortador.secondary(
                HostOS.hostOs.name.uppercase(),
                stage.applicationConfig.deviceName,
                authStream = scope.get<AuthProvider>().authStream,
                deviceId = deviceData.deviceId,
                alternateId = deviceData.alternateId,
                peerIdStream = peerIdProvider.peerIdStream,
                router = scope.get(),
                agentStream = scope.get<AgentRepository>().agentStream,
                foregroundAgentStream = scope.get<AgentRepository>().foregroundAgentStream,
                keyEventStream = interceptedKeyEvent,
                webSocketSessionFactory = ProxyAwareOkhttpWebSocketSessionFactory(httpClientBuilder),
                analyticsLogger = scope.get()
            ).apply {
                // Connect the secondary core in its own coroutine scope
                launch {
                    // connect uses the login request builder, so the secondary core's requests
                    // carry the current access token and the cloud URL.
                    connect(requestBuilderHandler)
                }
            }
        }
        else -> throw Exception("CoreSDK cannot be instantiated with ${type.uiText}")
    }
}

/**
 * The xAudio player that Windows uses first is not built (its library is absent), so every host
 * plays sound effects through JavaFX.
 */
private fun createSoundEffectPlayer(scope: Scope, params: ParametersHolder): SoundEffectPlayer =
    DefaultSoundEffectPlayer()

/**
 * macOS uses the JVM mute controller; every other host uses the native provider's controller.
 */
private fun createNativeMuteController(scope: Scope, params: ParametersHolder): NativeMuteController {
    return when (HostOS.hostOs) {
        OS.MacOS -> JVMMuteController()
        else -> NativeMuteControllerProvider.getNativeMuteController()
    }
}

private fun createPersonalityAgent(scope: Scope, params: ParametersHolder): PersonalityAgent {
    return PersonalityAgent(
        getDateTimeUtterance = scope.get<GetDateTimeUtterance>(),
        nortadorRestServicesClient = scope.get(),
        localizationService = scope.get()
    )
}

/**
 * inject() yields a Lazy, so the widget state is resolved on first use, not when the agent is
 * built.
 */
private fun createUserGesturesAgent(scope: Scope, params: ParametersHolder) = UserGesturesAgent(
    keyboardService = scope.get(),
    config = scope.get(),
    hostOs = HostOS.hostOs,
    observeWidgetState = scope.inject(),
)

/**
 * OverlayAgent takes the user gestures agent singleton and the widget commands use case.
 */
private fun createOverlayAgent(scope: Scope, params: ParametersHolder) = OverlayAgent(
    userGestureAgent = scope.get(),
    observeWidgetCommandsUseCase = scope.get<ObserveWidgetCommandsUseCase>(),
)

private fun createFeedbackAgent(scope: Scope, params: ParametersHolder) = FeedbackAgent(
    feedbackService = scope.get(),
    chatState = scope.get(),
    chatHandler = scope.get(),
    config = scope.get(),
)

/**
 * The two observe use cases come in as Lazy values, so they are resolved only on first use.
 */
private fun createTranscriptionModeAgent(scope: Scope, params: ParametersHolder) = TranscriptionModeAgent(
    transcriptionModeService = scope.get(),
    observeUserTranscriptionUseCase = scope.inject(),
    observeTranscriptionModeUseCase = scope.inject(),
    remoteConfig = scope.get(),
)

private fun createHelpAgent(scope: Scope, params: ParametersHolder) = HelpAgent(
    stageConfig = scope.get(),
    internalBrowserAgent = scope.get(),
    nortadorRestServicesClient = scope.get(),
    desktopAppAgent = scope.get(),
)

private fun createRoutineClientAgent(scope: Scope, params: ParametersHolder) = RoutineClientAgent(
    shortcutService = scope.get(),
    config = scope.get(),
)
// endregion

// region overlays functions
private fun createTimerRinger(scope: Scope, params: ParametersHolder): TimerRinger {
    // The ringer gets a function that wraps a JavaFX Media in a new MediaPlayer, so it builds its
    // players itself from any Media it is given.
    return TimerRinger(
        createMediaPlayer = ::createMediaPlayer,
    )
}

/**
 * Screen capture uses the native capture helper, so resolving it triggers that helper's load and
 * failure report. HostOS is passed as the object itself.
 */
private fun Scope.createScreenCapture(parameters: ParametersHolder): ScreenCaptureImpl {
    val helper = get<SoloScreenCaptureHelper>()
    return ScreenCaptureImpl(helper, get<CurrentScreenState>(), HostOS)
}

/**
 * The locale lambda is evaluated at each call, so the current language is used rather than the one
 * at construction.
 */
private fun Scope.createScreenCaptureUseCase(parameters: ParametersHolder): ScreenCaptureUseCaseImpl {
    return ScreenCaptureUseCaseImpl(
        get<NortadorRestServicesClient>(),
        { get<LocalizationService>().localizationContextFlow.value.locale }
    )
}

/**
 * The dice agent gets its show and hide use cases, the remote config, the dispatcher provider and
 * a Json set up by configureDiceAgentJson.
 */
private fun Scope.createDiceAgent(parameters: ParametersHolder): DiceAgent {
    val showDice = get<ShowDiceUseCase>()
    val hideDice = get<HideDiceUseCase>()
    val config = get<RemoteConfig>()
    return DiceAgent(
        showDice,
        hideDice,
        config,
        get<DispatcherProvider>(),
        Json { configureDiceAgentJson(this) }
    )
}
// endregion

// region remote functions
private fun Scope.createHidVendorEventsController(): HidVendorEventsController {
    return HidVendorEventsController(
        peerIdProvider = get(),
        nortadorDeviceRegistry = get(),
        deviceDataDao = get(),
        hidVendorEventsProcessor = get(),
        notifyHidInterfaceErrorUseCase = get()
    )
}

/**
 * Windows captures audio through a new WASAPI adapter, and other hosts through the shared
 * DefaultAudioStreamAdapter object. The client core is passed as a lambda, so the cast to
 * PrimaryClientCore happens each time the manager calls it. On a NEMO device the failure surfaces
 * at that call, not at construction.
 */
private fun Scope.createSpeechSessionManager(): SpeechSessionManager {
    val keyEventPropagator = get<KeyEventProcessor>().keyEventPropagator
    val localizationContextFlow = get<LocalizationService>().localizationContextFlow
    val audioStreamAdapter: AudioStreamAdapter = if (HostOS.hostOs == OS.Windows) { WASAPIAudioStreamAdapter() } else { DefaultAudioStreamAdapter }
    val hasRecordPermissionsStateFlow = get<ObserveMicrophonePermissionsStateUseCase>().hasRecordPermissions
    val dongleConnectedStateFlow = get<DongleState>().isConnected
    val transcriptionModeUseCaseResult = get<ObserveTranscriptionModeUseCase>()

    return SpeechSessionManager({
        get<ClientCore>() as PrimaryClientCore
    }, keyEventPropagator, localizationContextFlow, audioStreamAdapter, dongleConnectedStateFlow,
        hasRecordPermissionsStateFlow, transcriptionModeUseCaseResult, get<RemoteConfig>(), get<SpeechListenerLocator>())
}

/**
 * A new IO scope is made here, and only once, because the service is a single.
 */
private fun Scope.createFirmwareUpdateService(parameters: ParametersHolder): FirmwareUpdateServiceImpl {
    val scope = CoroutineScope(Dispatchers.IO)
    val config = get<StageConfig>()
    val client = get<HttpClient>()
    val dao = get<FirmwareVersionMetaDataDao>()
    return FirmwareUpdateServiceImpl(scope, config, client, dao, get<FirmwareUpdateManager>())
}
// endregion
