package org.nortador.desktopapp

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.compression.ContentEncodingConfig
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
import org.nortador.desktopapp.checker.ChromeExtensionChecker
import org.nortador.desktopapp.checker.OriginPermissionChecker
import org.nortador.desktopapp.checker.providers.OriginDongleProvider
import org.nortador.desktopapp.checker.providers.OriginRCUProvider
import org.nortador.desktopapp.checker.providers.OriginSystemProvider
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
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.ShowBookmarksIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.WeatherIntentHandler
import org.nortador.desktopapp.coresdk.auth.AuthProvider
import org.nortador.desktopapp.coresdk.auth.impl.AuthProviderImpl
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIdRecorder
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIds
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.peer.impl.PeerIdProviderImpl
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.coresdk.rcu.KeyStrokeToKeyCodeMapper
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProviderImpl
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
import org.nortador.desktopapp.dataplatform.DataPlatformEventsImpl
import org.nortador.desktopapp.device.GetDeviceId
import org.nortador.desktopapp.extendedtimers.TimerRinger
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
import org.nortador.desktopapp.log.layout.AppLogLayout
import org.nortador.desktopapp.log.layout.MetricsLogLayout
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
import org.nortador.desktopapp.recommendations.RecommendationMetricTrackerImpl
import org.nortador.desktopapp.recommendations.RecommendationSettingsDaoImpl
import org.nortador.desktopapp.search.ScreenCaptureImpl
import org.nortador.desktopapp.search.ScreenCaptureUseCaseImpl
import org.nortador.desktopapp.service.FeatureFlagsService
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.service.KeyboardService
import org.nortador.desktopapp.service.MsixInstallationInformation
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.desktopapp.service.RCUConnectionCheckService
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.service.UpdateServiceCompanion
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.BrowserLookup
import org.nortador.desktopapp.service.browser.applications.BaseBrowserApplication
import org.nortador.desktopapp.service.browser.applications.ChromeBrowserApplication
import org.nortador.desktopapp.service.browser.applications.ChromiumBrowserApplication
import org.nortador.desktopapp.service.browser.applications.EdgeBrowserApplication
import org.nortador.desktopapp.service.browser.impl.BrowserApplicationServiceImpl
import org.nortador.desktopapp.service.browser.impl.BrowserLookupImpl
import org.nortador.desktopapp.service.browser.impl.BrowserSetForegroundServiceImpl
import org.nortador.desktopapp.service.foregroundapp.ForegroundAppListenerService
import org.nortador.desktopapp.service.foregroundapp.impl.MacForegroundAppListenerServiceImpl
import org.nortador.desktopapp.service.foregroundapp.impl.NullForegroundAppListenerServiceImpl
import org.nortador.desktopapp.service.foregroundapp.impl.WindowsForegroundAppListenerServiceImpl
import org.nortador.desktopapp.service.impl.BaseRestartFunction
import org.nortador.desktopapp.service.impl.DiagnosticServiceImpl
import org.nortador.desktopapp.service.impl.DummyRCUConnectionCheckServiceImpl
import org.nortador.desktopapp.service.impl.FeatureFlagsServiceImpl
import org.nortador.desktopapp.service.impl.FeedbackServiceImpl
import org.nortador.desktopapp.service.impl.FirmwareUpdateServiceImpl
import org.nortador.desktopapp.service.impl.KeyboardServiceImpl
import org.nortador.desktopapp.service.impl.MacRestartFunction
import org.nortador.desktopapp.service.impl.MsixInstallationInformationImpl
import org.nortador.desktopapp.service.impl.OtherDARunningServiceImpl
import org.nortador.desktopapp.service.impl.RCUServiceImpl
import org.nortador.desktopapp.service.impl.RestartFunctionNotificationDecorator
import org.nortador.desktopapp.service.impl.SearchServiceImpl
import org.nortador.desktopapp.service.impl.ShortcutServiceImpl
import org.nortador.desktopapp.service.impl.TranscriptionModeServiceImpl
import org.nortador.desktopapp.service.impl.TranscriptionServiceImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionConveyorNativeImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionDummyImpl
import org.nortador.desktopapp.service.impl.UpdateServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRCUConnectionCheckServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRestartFunction
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.localization.impl.LocalizationInitializeServiceImpl
import org.nortador.desktopapp.service.localization.impl.LocalizationServiceImpl
import org.nortador.desktopapp.service.rcu.FirmwareUpdateManager
import org.nortador.desktopapp.service.rcu.OriginFirmwareUpdateManager
import org.nortador.desktopapp.sound.AudioStreamController
import org.nortador.desktopapp.sound.mute.MuteStreamHelper
import org.nortador.desktopapp.sound.mute.platform.JVMMuteController
import org.nortador.desktopapp.sound.sound_effect.DefaultSoundEffectPlayer
import org.nortador.desktopapp.sound.sound_effect.SoundEffectPlayer
import org.nortador.desktopapp.sound.sound_effect.WindowsSoundEffectPlayer
import org.nortador.desktopapp.sound.volume.VolumeStreamHelper
import org.nortador.desktopapp.startup.Hook
import org.nortador.desktopapp.startup.HookComposite
import org.nortador.desktopapp.startup.impl.CheckForUpdatesHook
import org.nortador.desktopapp.startup.impl.FetchRemoteConfigHook
import org.nortador.desktopapp.startup.impl.FirmwareUpdatesSyncHook
import org.nortador.desktopapp.startup.impl.RCUBatteryLevelHook
import org.nortador.desktopapp.startup.impl.RCUFrozenCheckHook
import org.nortador.desktopapp.startup.impl.RestoreStateHook
import org.nortador.desktopapp.startup.impl.SetMacOsStartupItemOneShotHook
import org.nortador.desktopapp.startup.impl.ShortcutHook
import org.nortador.desktopapp.startup.impl.UserActivityTrackingHook
import org.nortador.desktopapp.state.BrowserWebSocketConnectionState
import org.nortador.desktopapp.state.BrowserWebSocketConnectionStateFlow
import org.nortador.desktopapp.state.DongleState
import org.nortador.desktopapp.state.ObserveLoginStateUseCaseImpl
import org.nortador.desktopapp.state.ProductTypeHandler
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
import org.nortador.desktopapp.storage.modernimpl.FirmwareVersionMetaDataDaoImpl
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

// Definitions whose classes do not compile yet; they join the module as they do.

val desktopAppModule = module {
    single {
        DiagnosticServiceImpl(
            observeConnectionStateUseCase = get(),
            observeLoginStateUseCase = get(),
            observeDongleConnectionStateUseCase = get(),
            observeBrowserExtensionUseCase = get(),
            observeAccessibilityPermissionsUseCase = get(),
            observeWebServerStartedUseCase = get(),
            observeMicrophonePermissionsUseCase = get(),
        )
    }

    single {
        TranscriptionServiceImpl(
            logger = inject()
        )
    }

    // Only Windows gets a real check. macOS and any other OS get the dummy implementation.
    single<RCUConnectionCheckService> {
        // HostOS.hostOs is read when the singleton is first requested, not when the module is
        // declared.
        when (HostOS.hostOs) {
            OS.MacOS -> DummyRCUConnectionCheckServiceImpl()
            OS.Windows -> WindowsRCUConnectionCheckServiceImpl(
                usbProvider = get<USBProvider>(),
                observeDongleConnectionStateUseCase = get(),
                delegateScope = CoroutineScope(Dispatchers.Default)
            )
            else -> DummyRCUConnectionCheckServiceImpl()
        }
    }

    single {
        when (HostOS.hostOs) {
            OS.MacOS -> MacRestartFunction(get())
            OS.Windows -> WindowsRestartFunction(get())
            else -> BaseRestartFunction(get())
        }.let { RestartFunctionNotificationDecorator(it, get<QuitOrRestartBroadcastUseCase>()) }
    }

    single<UpdateServiceCompanion> {
        // This when has no else branch, so these three cases must cover every OS value. Adding an
        // OS value stops this from compiling until a branch is added here.
        when (HostOS.hostOs) {
            OS.MacOS -> UpdateServiceCompanionConveyorNativeImpl(hasUpdateInfoMethod = true)
            OS.Windows -> UpdateServiceCompanionConveyorNativeImpl(
                hasUpdateInfoMethod = false,
                isMsix = lazy {
                    // runBlocking holds the calling thread until the MSIX check finishes. Being
                    // inside lazy, it runs only on the first read of isMsix, and later reads reuse
                    // that result.
                    runBlocking {
                        get<MsixInstallationInformationImpl>().isWindowsUpdateConveyorEnabled()
                    }
                }
            )
            OS.Linux -> UpdateServiceCompanionDummyImpl()
        }
    }

    single {
        UpdateServiceImpl(
            stageConfig = get(),
            httpClient = get(),
            restartFunction = get(),
            appVersionMetaDataDao = get(),
            companion = get(),
        )
    }

    single {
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
            applications = get<BrowserApplications>(),
            browserApplicationService = get(),
        )
    }

    single { BrowserApplicationConfigDaoImpl(storage = get()) }

    single { BrowserLookupImpl(browserApplications = get(), hostOS = HostOS.hostOs) }

    single {
        // inject() yields a Koin Lazy, so that dependency is resolved on first use rather than
        // while this single is built.
        RecommendationMetricTrackerImpl(
            get<AnalyticsLogger>(),
            get<ObserveUserTranscriptionUseCase>(),
            inject(),
            CoroutineScope(SupervisorJob() + Dispatchers.IO)
        )
    }

    // Only these two hooks are built inline, so neither can be resolved from Koin elsewhere; the
    // rest are the shared singles. The list keeps the order written here.
    single {
        HookComposite(
            listOf<Hook>(
                get<RestoreStateHook>(),
                CheckForUpdatesHook(
                    get<StageConfig>(),
                    get<UpdateService>(),
                    get<RequestAttentionNotificationUseCase>(),
                    get<StatusDiagnosticEvents>(),
                    get<MsixInstallationInformation>(),
                    get<StageConfig>().applicationConfig.checkForUpdatesPeriod.minutes.inWholeMilliseconds
                ),
                FirmwareUpdatesSyncHook(
                    get<StageConfig>(),
                    get<RemoteConfig>(),
                    get<FirmwareUpdateService>(),
                    get<ObserveDongleConnectionStateUseCase>(),
                    get<StageConfig>().applicationConfig.checkForFirmwareUpdatesHoursPeriod.hours.inWholeMilliseconds
                ),
                get<RCUFrozenCheckHook>(),
                get<ShortcutHook>(),
                get<FetchRemoteConfigHook>(),
                get<RCUBatteryLevelHook>(),
                get<SetMacOsStartupItemOneShotHook>(),
                get<UserActivityTrackingHook>()
            )
        )
    }

    // inject() returns a Koin Lazy, so the repository is only resolved when the hook first uses
    // it, not when the hook is built.
    single { RCUBatteryLevelHook(
        rcuDeviceRepository = inject(),
        stageConfig = get(),
        dongleState = get(),
    ) }

    single { SetMacOsStartupItemOneShotHook(observeMacOsStartupItemNotificationUseCase = get()) }

    // The hook shares the propagator owned by the KeyEventProcessor singleton.
    single { UserActivityTrackingHook(keyEventPropagator = get<KeyEventProcessor>().keyEventPropagator, goToScreensaverAfterMillis = Long.MAX_VALUE) } // Long.MAX_VALUE keeps the screensaver from ever starting

    // getAll collects every MessageHandler definition known to the container when the agent is
    // created. toSet drops duplicates, so a handler that matches twice is used once.
    single { BrowserAgent(
        browserSender = get(),
        deviceDataDao = get(),
        browserConnectionState = get(),
        allMessageHandlers = getAll<MessageHandler>().toSet(),
        stageConfig = get(),
        nortadorRestServicesClient = get(),
        rcuDeviceRepository = inject(),
        appsLibraryBL = inject(),
        bookmarksBL = inject(),
        keyboardService = get(),
    ) }

    single {
        ShowBookmarksIntentHandler(
            browserApplicationService = get(),
            browserApplications = get(),
        )
    }

    // region Agents
    single<DesktopAppExtendedTimersAgent> {
        // The alarm is stopped by the names of HANDLED_KEYS_ON_TIMER_RING, so renaming those
        // entries changes which keys stop it.
        DesktopAppExtendedTimersAgent(
            extendedTimersBL = get(),
            timersAgent = ExtendedTimersAgent(
                extendedTimersOperation = get(),
                alertSystem = get(),
                json = Json {
                    // Unknown JSON keys are skipped rather than failing decoding, so payloads with
                    // extra fields still parse.
                    ignoreUnknownKeys = true
                },
                scope = CoroutineScope(Dispatchers.Default),
                resourcesProvider = get(),
                stopAlarmKeys = DesktopAppExtendedTimersAgent.HANDLED_KEYS_ON_TIMER_RING.map { it.name },
                userHasNoTimers = "OriginTimer",
                version = "1.3.2"
            )
        )
    }

    // region State
    factory<ObserveCoreRenderRequestsUseCase> {
        // A factory, so each resolution returns a new use case that looks up ClientCore's
        // renderStream when invoked.
        ObserveCoreRenderRequestsUseCase { get<ClientCore>().renderStream }
    }

    single {
        // Both providers are lambdas, so the token and locale are read on each call, not at
        // creation. A missing access token throws IllegalStateException.
        TextToSpeechRepositoryImpl(
            nortadorTts = get(),
            tokenProvider = {
                get<TokenDataDao>().get().accessToken
                    ?: error("Token not available")
            },
            localeProvider = {
                get<LocalizationService>().localizationContextFlow.value.locale
            }
        )
    } bind TextToSpeechRepository::class

    single { FirmwareVersionMetaDataDaoImpl(get()) }

    single { ProductTypeHandler(get(), get(), get()) }

    // This scope runs on Dispatchers.Main, so a Main dispatcher must be available when it is used.
    single { ObserveTranscriptionModeUseCaseImpl(get(), CoroutineScope(Dispatchers.Main)) }

    factory {
        // A factory rather than a single, so the product type is read from the persisted config on
        // every resolution. The StateHandler therefore follows the current setting instead of the
        // first one seen.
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
                    // RestoreStateHook is looked up only when the callback runs, not when the
                    // handler is built.
                    get<RestoreStateHook>().interruptDelay()
                }
            )
            // Resolving StateHandler while the product type is still UNDEFINED throws, so it must
            // be set to SOLO or NEMO first.
            ProductType.UNDEFINED -> throw Exception("StateHandler cannot be get without setting NEMO or SOLO")
        }
    } bind StateHandler::class

    // Log layouts
    factory { AppLogLayout(
        logbackCoroutineScope = logbackCoroutineScope,
        clientState = get(),
        deviceDataDao = get(),
        observeLoginStateUseCase = get(),
        stageConfig = get(),
    ) }

    // Each layout is a fresh instance, but all of them share the one scope created with the
    // module.
    factory { MetricsLogLayout(
        logbackCoroutineScope = logbackCoroutineScope,
        deviceDataDao = get(),
        observeLoginState = get(),
        stageConfig = get()
    ) }

    single { DataPlatformEventsImpl(get()) }
}

private fun createSoundEffectPlayer(scope: Scope, params: ParametersHolder): SoundEffectPlayer =
    when (HostOS.hostOs) {
        // The default player is wrapped in lazy, so it is built only when WindowsSoundEffectPlayer
        // first reads it.
        OS.Windows -> WindowsSoundEffectPlayer(lazy { DefaultSoundEffectPlayer() })
        else -> DefaultSoundEffectPlayer()
    }

/**
 * Both encodings are offered with equal weight 1.0, so neither is preferred over the other.
 */
private fun configureContentEncoding(config: ContentEncodingConfig) {
  config.deflate(quality = 1.0.toFloat())
  config.gzip(quality = 1.0.toFloat())
}

private fun Scope.createKeyStrokeMapper(parameters: ParametersHolder): KeyStrokeToKeyCodeMapper {
  // getOrDefault covers an unset product type. Only Solo gets the Solo mapper; every other value,
  // including the default, gets the Nemo one.
  val productType = get<PersistentConfigDao>().get().productType.getOrDefault()

  return when (productType) {
    ProductType.Solo -> SoloNativeHookKeyMapper()
    else -> NemoNativeHookKeyMapper()
  }
}

private fun Scope.createKeyboardService(parameters: ParametersHolder) = KeyboardServiceImpl(
    robot = get(),
    hostOS = HostOS.hostOs,
    stageConfig = get(),
)

private fun Scope.createShortcutService(parameters: ParametersHolder) = ShortcutServiceImpl(
    shortcutDao = get(),
    restClient = get(),
    injectDefaultTextToSpeech = inject(mode = LazyThreadSafetyMode.SYNCHRONIZED),
    observeUserInputErrorEventsUseCase = get(),
    desktopWrapper = get(),
    stageConfig = get(),
    transcriptionService = get(),
)

private fun Scope.createSearchService(parameters: ParametersHolder) = SearchServiceImpl(
    restClient = get(),
)

private fun Scope.createOAuth2Helper(parameters: ParametersHolder) = OAuth2Helper(
    stageConfig = get(),
    httpClient = get(),
)

private fun Scope.createNortadorRestServicesClient(parameters: ParametersHolder) = NortadorRestServicesClient(
    httpClient = get(),
    stageConfig = get(),
    tokenDao = get(),
)

private fun Scope.createFeedbackService(parameters: ParametersHolder) = FeedbackServiceImpl(
    restClient = get(),
)

private fun Scope.createHidVendorEventsController(): HidVendorEventsController {
    return HidVendorEventsController(
        peerIdProvider = get(),
        nortadorDeviceRegistry = get(),
        deviceDataDao = get(),
        vendorEventsProcessor = get(),
        notifyHidInterfaceErrorUseCase = get()
    )
}

/**
 * Each call returns a new instance.
 */
private fun Scope.createQuestionRequestIds(): QuestionRequestIds = QuestionRequestIds()

private fun Scope.createQuestionRequestIdRecorder(): QuestionRequestIdRecorder {
    // The recorder shares state with other consumers only when QuestionRequestIds is registered as
    // a single instance.
    return QuestionRequestIdRecorder(get<QuestionRequestIds>())
}

private fun Scope.createSpeechSessionManager(): SpeechSessionManager {
    val keyEventPropagator = get<KeyEventProcessor>().keyEventPropagator
    val localizationContextFlow = get<LocalizationService>().localizationContextFlow
    // Windows gets a new WASAPIAudioStreamAdapter on each call. Every other OS gets the same
    // shared DefaultAudioStreamAdapter.
    val audioStreamAdapter: AudioStreamAdapter = if (HostOS.hostOs == OS.WINDOWS) { WASAPIAudioStreamAdapter() } else { DefaultAudioStreamAdapter }
    val hasRecordPermissionsStateFlow = get<ObserveMicrophonePermissionsStateUseCase>().hasRecordPermissions
    val dongleConnectedStateFlow = get<DongleState>().isConnected()
    val transcriptionModeUseCaseResult = get<ObserveTranscriptionModeUseCase>()

    return SpeechSessionManager({
        // Resolved lazily, on each call of this lambda. The cast throws ClassCastException if the
        // registered ClientCore is not a PrimaryClientCore.
        get<ClientCore>() as PrimaryClientCore
    }, keyEventPropagator, localizationContextFlow, audioStreamAdapter, dongleConnectedStateFlow,
        hasRecordPermissionsStateFlow, transcriptionModeUseCaseResult, get<RemoteConfig>(), get<SpeechListenerLocator>())
}

private fun createClientCore(scope: Scope, it: ParametersHolder): ClientCore {
    val log = KotlinLogging.logger {}

    val deviceData = scope.get<DeviceDataDao>().get()
    val stageConfig = scope.get<StageConfig>()
    val httpClientBuilder = scope.get<ProxyAwareHttpClientBuilder>()
    val authProvider = scope.get<AuthProvider>()
    val agentRepository = scope.get<AgentRepository>()
    // This handler is used only on the NEMO path, where it is passed to connect.
    val requestBuilderHandler = scope.get<suspend (RequestBuilder) -> Unit>()
    // distinctUntilChanged drops a key event equal to the one just before it, so a repeated
    // identical event reaches the core only once.
    val interceptedKeyEvent = KeyEventMapFlow(
        scope
            .get<KeyEventProcessor>()
            .keyEventPropagator
            .distinctUntilChanged()
    )

    log.debug { "Device ID for this client: ${deviceData.deviceId}" }
    log.debug { "Generated alternate ID: ${deviceData.alternateId}" }

    val config = scope.get<PersistentConfigDao>().get()
    // The product type is read once, here. It decides whether a primary or a secondary core is
    // built.
    val type = config.productType.getOrDefault()

    // Only SOLO and NEMO produce a core. Any other product type throws, so resolving ClientCore
    // fails.
    return when (type) {
        // The arguments are positional, and each bare scope.get() takes its type from the
        // parameter at that position. Reordering them changes what gets resolved.
        ProductType.SOLO -> Nortador.primary(
            HostOS.hostOs.id.uppercase(),
            stageConfig.applicationConfig.deviceName,
            stageConfig.applicationConfig.appNameForBackend,
            stageConfig.applicationConfig.appVersion,
            authProvider.authStream,
            deviceData.deviceId,
            deviceData.alternateId,
            scope.get(),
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
                HostOS.hostOs.id.uppercase(),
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
                    // The launch is not awaited, so the core is returned before connect has
                    // finished.
                    connect(requestBuilderHandler)
                }
            }
        }
        else -> throw Exception("CoreSDK cannot be instantiated with ${type.uiText}")
    }
}

private fun createNativeMuteController(scope: Scope, params: ParametersHolder): NativeMuteController {
    return when (HostOS.hostOs) {
        // macOS uses the JVM mute controller. Every other OS uses the native provider.
        OS.MAC -> JVMMuteController()
        else -> NativeMuteControllerProvider.getNativeMuteController()
    }
}

private fun createPersonalityAgent(scope: Scope, params: ParametersHolder): PersonalityAgent {
    return PersonalityAgent(
        dateTimeContextual = scope.get<GetDateTimeUtterance>(),
        restServicesClient = scope.get(),
        localizationService = scope.get()
    )
}

/**
 * This passes a factory reference, not a player, so TimerRinger decides when and how often a media
 * player is created.
 */
private fun createTimerRinger(scope: Scope, params: ParametersHolder): TimerRinger {
    return TimerRinger(
        createMediaPlayer = ::createMediaPlayer,
    )
}

/**
 * Each call builds a new IO-dispatcher scope that the service owns. Nothing here cancels it, so
 * its lifetime is tied to whatever holds the service.
 */
private fun Scope.createFirmwareUpdateService(parameters: ParametersHolder): FirmwareUpdateServiceImpl {
    val scope = CoroutineScope(Dispatchers.IO)
    val config = get<StageConfig>()
    val client = get<HttpClient>()
    val dao = get<FirmwareVersionMetaDataDao>()
    return FirmwareUpdateServiceImpl(scope, config, client, dao, get<FirmwareUpdateManager>())
}

private fun Scope.createOriginSystemProvider(parameters: ParametersHolder): OriginSystemProvider {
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
 * Checkers are handed to the runner in this list order. Reordering the list changes the order the
 * runner receives them.
 */
private fun Scope.createDiagnosticsRunner(parameters: ParametersHolder): DiagnosticsRunner {
    return DiagnosticsRunner(
        listOf<Checker>(
            SystemDetailsChecker(get<SystemProvider>()),
            OriginPermissionChecker(
                get<ObserveAccessibilityPermissionsUseCase>(),
                get<ObserveMicrophonePermissionsStateUseCase>()
            ),
            NortadorWhitelistChecker(get<HttpClientBuilder>()),
            ChromeExtensionChecker(get<ObserveBrowserExtensionConnectionStateUseCase>()),
            SpeedChecker(3000L, 5000L, get<HttpClientBuilder>()),
            NortadorUserChecker(get<UserProvider>()),
            DongleChecker(get<DongleProvider>()),
            RCUChecker(get<RCUProvider>())
        )
    )
}

private fun Scope.createScreenCapture(parameters: ParametersHolder): ScreenCaptureImpl {
    val helper = get<SoloScreenCaptureHelper>()
    return ScreenCaptureImpl(helper, get<CurrentScreenState>(), HostOS)
}

private fun Scope.createScreenCaptureUseCase(parameters: ParametersHolder): ScreenCaptureUseCaseImpl {
    // The lambda resolves LocalizationService and reads the current locale on each call rather
    // than once at construction. This means later locale changes reach the use case.
    return ScreenCaptureUseCaseImpl(
        get<NortadorRestServicesClient>(),
        { get<LocalizationService>().localizationContextFlow.value.locale }
    )
}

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

/**
 * inject() yields a Lazy, so rcuDisconnectedTelemetry is resolved on first use, not when the agent
 * is built.
 */
private fun createUserGesturesAgent(scope: Scope, params: ParametersHolder) = UserGesturesAgent(
    service = scope.get(),
    config = scope.get(),
    hostOS = HostOS.hostOs,
    rcuDisconnectedTelemetry = scope.inject(),
)

private fun createOverlayAgent(scope: Scope, params: ParametersHolder) = OverlayAgent(
    userGesturesAgent = scope.get(),
    observeWidgetCommandsUseCase = scope.get<ObserveWidgetCommandsUseCase>(),
)

private fun createFeedbackAgent(scope: Scope, params: ParametersHolder) = FeedbackAgent(
    service = scope.get(),
    config = scope.get(),
)

/**
 * Both injected dependencies resolve on first use, while service and remoteConfig must resolve
 * when the agent is built.
 */
private fun createTranscriptionModeAgent(scope: Scope, params: ParametersHolder) = TranscriptionModeAgent(
    service = scope.get(),
    statusModelLanguageChanger = scope.inject(),
    rcuDisconnectedTelemetry = scope.inject(),
    remoteConfig = scope.get(),
)

private fun createHelpAgent(scope: Scope, params: ParametersHolder) = HelpAgent(
    config = scope.get(),
    internalBrowserAgent = scope.get(),
    nortadorRestServicesClient = scope.get(),
    platformWrapper = scope.get(),
)

private fun createRoutineClientAgent(scope: Scope, params: ParametersHolder) = RoutineClientAgent(
    service = scope.get(),
    config = scope.get(),
)

private fun configureContentEncodingPlugin(config: HttpClientConfig<*>) {
  config.install(ContentEncoding) {
    configureContentEncoding(this)
  }
}
