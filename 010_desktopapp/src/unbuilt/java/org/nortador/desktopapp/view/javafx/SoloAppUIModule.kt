/*
 * Declares the Koin dependency graph for the solo desktop UI. Use-case adapters are bound to the
 * shared-UI interfaces, and view models are assembled from those use cases plus a coroutine scope.
 * Definitions run only when something first resolves them. Each single is built once and handed to
 * every consumer, while a factory yields a new instance per lookup. As a result, some objects,
 * such as ChangeRegionUseCase, ObserveRestartErrorUseCase, DefaultRenderConfirmationUseCase and
 * BaseAvatarStateManager, are shared across view models, whereas each view model gets its own
 * "viewModelScope".
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.javafx.JavaFx

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.core.ClientCore
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.chat.ChatState
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.permissions.AccessibilityPermissions
import org.nortador.desktopapp.recommendations.RecommendationSettingsDao
import org.nortador.desktopapp.recommendations.UsageRecommendationRepo
import org.nortador.desktopapp.recommendations.UsageRecommendationRepoImpl
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.service.RCUConnectionCheckService
import org.nortador.desktopapp.service.RCUService
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.service.rcu.FirmwareUpdateManager
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.desktopapp.timer.TimerManager
import org.nortador.desktopapp.timer.TimerUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.AccessibilityPermissionsRestartReminderUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ApplicationUpdateAvaliableUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ApplicationUpdatedUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.BuzzRemoteUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ChangeRegionUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.FirmwareUpdatedUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.HideAppNotificationUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.InitializeChatBotUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveAccessibilityPermissionsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveBrowserExtensionConnectivityUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveChatVisibilityUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveMacOsStartupItemNotificationUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveRCUConnectionCheckUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveRestartErrorUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUsbAccessUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserTranscriptionUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveWebServerStartedUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenChatBotUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenExploreUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenHelpUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.QuitAppRequestUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.RequestAttentionNotificationUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.SetChatBotAlwaysOnTopUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.UsageRecommendationUseCaseImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.avatarmanager.BaseAvatarStateManager
import org.nortador.sharedui.avatarmanager.SoloAvatarStateManager
import org.nortador.sharedui.utils.Debouncer
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.AvatarViewModel
import org.nortador.sharedui.viewmodels.AvatarViewModelImpl
import org.nortador.sharedui.viewmodels.FTUEViewModel
import org.nortador.sharedui.viewmodels.RecommendationViewModel
import org.nortador.sharedui.viewmodels.StatusViewModel
import org.nortador.sharedui.viewmodels.StatusViewModelImpl
import org.nortador.sharedui.viewmodels.StickyNotificationViewModel
import org.nortador.sharedui.viewmodels.TimerViewModel
import org.nortador.sharedui.viewmodels.ToolbarViewModel
import org.nortador.sharedui.viewmodels.ToolbarViewModelImpl
import org.nortador.sharedui.viewmodels.WidgetViewModel
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdateAvailableUseCase
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.BuzzRemoteUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.DefaultRenderConfirmationUseCase
import org.nortador.sharedui.viewmodels.usecases.DuckUseCase
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.FtueDao
import org.nortador.sharedui.viewmodels.usecases.GetApplicationScreen
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.InitializeChatBotUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveChatVisibility
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveListeningUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLocalServerErrors
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMacOsStartupItemNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUConnectionCheckUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUEventsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTextToSpeechRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUsbAccessUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings
import org.nortador.sharedui.viewmodels.usecases.OpenChatBotUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenExploreUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenGetBrowserExtensionPage
import org.nortador.sharedui.viewmodels.usecases.OpenHelpUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenInstallDriver
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage
import org.nortador.sharedui.viewmodels.usecases.OpenPrivacyPolicyPage
import org.nortador.sharedui.viewmodels.usecases.OpenReminderLink
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage
import org.nortador.sharedui.viewmodels.usecases.OpenTeacherToolkitPage
import org.nortador.sharedui.viewmodels.usecases.OpenTermsAndConditionsPage
import org.nortador.sharedui.viewmodels.usecases.PlayChimeUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.SetChatBotAlwaysOnTopUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents
import org.nortador.sharedui.viewmodels.usecases.TimerUseCase
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendationUseCase

/**
 * Qualifier for the solo AvatarViewModel factory below; callers must resolve it with
 * named(SOLO_AVATAR_VIEW_MODEL_NAME), since the definition is registered under that name.
 */
const val SOLO_AVATAR_VIEW_MODEL_NAME = "soloAvatarViewModel"

/**
 * The "viewModelScope" definition is a factory, so every get with that qualifier creates a
 * separate CoroutineScope. SupervisorJob keeps one failing child coroutine from cancelling its
 * siblings. Dispatchers.JavaFx.immediate runs work on the JavaFX application thread and skips
 * re-dispatch when the caller is already on it.
 */
val soloAppUiModule = module {

    // region Viewmodel scope
    factory<CoroutineScope>(named("viewModelScope")) { CoroutineScope(SupervisorJob() + Dispatchers.JavaFx.immediate) }
    // endregion

    // region UseCases
    factory {
        // Factory, so each view model that asks for ObserveUserTranscriptionUseCase gets its own
        // adapter instance wrapping the ClientCore that Koin resolves.
        ObserveUserTranscriptionUseCaseImpl(get<ClientCore>())
    } bind ObserveUserTranscriptionUseCase::class

    factory {
            // Adapts BrowserConnectionState to the interface that StatusViewModelImpl consumes as
            // obecsuc; one new adapter per lookup.
            ObserveBrowserExtensionConnectivityUseCaseImpl(get<BrowserConnectionState>())
    } bind ObserveBrowserExtensionConnectionStateUseCase::class

    // Single with a scope on Dispatchers.Default instead of the JavaFX dispatcher, so work it
    // launches runs on the background pool. The scope is created once with the use case, and every
    // StatusViewModelImpl receives this same instance.
    single { ObserveAccessibilityPermissionsUseCaseImpl(get<AccessibilityPermissions>(), CoroutineScope(SupervisorJob() + Dispatchers.Default)) } bind ObserveAccessibilityPermissionsUseCase::class
    single { AccessibilityPermissionsRestartReminderUseCaseImpl() } bind AccessibilityPermissionsRestartReminderUseCase::class
    // Being a single, the same instance goes to ChangeRegionUseCaseImpl and to every
    // AvatarViewModelImpl as oruc.
    single { ObserveRestartErrorUseCaseImpl() } bind ObserveRestartErrorUseCase::class

    single { ObserveUsbAccessUseCaseImpl() } bind ObserveUsbAccessUseCase::class
    // Registered under its concrete class only, with no bind. As a single, the same object reaches
    // both AvatarViewModelImpl and StickyNotificationViewModel through drcuc.
    single { DefaultRenderConfirmationUseCase() }

    // Single shared by StatusViewModelImpl and ToolbarViewModelImpl, which both take it as owssuc.
    single { ObserveWebServerStartedUseCaseImpl() } bind ObserveWebServerStartedUseCase::class

    factory {
        val handler = get<ChatHandler>()
        // Receives its own freshly created viewModelScope, not the scope of the
        // ToolbarViewModelImpl it is injected into, so the two scopes are separate objects with
        // independent jobs.
        OpenChatBotUseCaseImpl(
            handler,
            get<CoroutineScope>(named("viewModelScope"))
        )
    } bind OpenChatBotUseCase::class

    // All three chat use cases resolve ChatHandler separately; they act on one handler object only
    // if ChatHandler itself is defined as a single.
    factory {
        InitializeChatBotUseCaseImpl(get<ChatHandler>())
    } bind InitializeChatBotUseCase::class

    factory {
        SetChatBotAlwaysOnTopUseCaseImpl(get<ChatHandler>())
    } bind SetChatBotAlwaysOnTopUseCase::class

    factory {
        // OpenExplore and OpenHelp are built the same way from StageConfig and DesktopWrapper;
        // FTUEViewModel takes the former as oeuc, and ToolbarViewModelImpl takes the latter as
        // ohuc.
        val config = get<StageConfig>()
        OpenExploreUseCaseImpl(config, get<DesktopWrapper>())
    } bind OpenExploreUseCase::class

    factory {
        val config = get<StageConfig>()
        OpenHelpUseCaseImpl(config, get<DesktopWrapper>())
    } bind OpenHelpUseCase::class

    single {
        // Single pairing RCUService with DeviceDataDao; ToolbarViewModelImpl receives it as bruc.
        BuzzRemoteUseCaseImpl(get<RCUService>(), get<DeviceDataDao>())
    } bind BuzzRemoteUseCase::class

    single {
        QuitAppRequestUseCaseImpl()
    } bind QuitAppRequestUseCase::class

    single {
            // Single shared by AvatarViewModelImpl and ToolbarViewModelImpl as cruc. It receives
            // the same ObserveRestartErrorUseCase single that AvatarViewModelImpl observes, plus a
            // RestartFunction, login-state observation, the logout page opener and preference
            // storage.
            ChangeRegionUseCaseImpl(get<OpenLogoutPage>(), get<ObserveLoginStateUseCase>(), get<PreferencesFileStorage>(), get<RestartFunction>(), get<ObserveRestartErrorUseCase>())
    } bind ChangeRegionUseCase::class

    // Single; WidgetViewModel receives it as hanuc.
    single { HideAppNotificationUseCaseImpl() } bind HideAppNotificationUseCase::class
    single { RequestAttentionNotificationUseCaseImpl() } bind RequestAttentionNotificationUseCase::class

    // region duck use case
    factory<DuckUseCase> { object : DuckUseCase {
        override suspend fun duck() {
            // This get runs on the definition's Koin scope each time duck() is called, so
            // TextToSpeechPlayer is looked up on every call rather than captured when the
            // anonymous use case is created.
            get<TextToSpeechPlayer>().interrupt()
        }
    } }
    // endregion
            factory { TimerUseCaseImpl(get<TimerManager>()) } bind TimerUseCase::class
    factory {
        // The two update use cases both read from UpdateService; AvatarViewModelImpl takes one of
        // each, as auuc and auauc.
        ApplicationUpdatedUseCaseImpl(get<UpdateService>())
    } bind ApplicationUpdatedUseCase::class
    factory {
        ApplicationUpdateAvaliableUseCaseImpl(get<UpdateService>())
    } bind ApplicationUpdateAvailableUseCase::class

    factory {
        // Combines the firmware update service, its manager and the USB provider;
        // AvatarViewModelImpl receives a fresh instance as fuuc.
        FirmwareUpdatedUseCaseImpl(get<FirmwareUpdateService>(), get<FirmwareUpdateManager>(), get<USBProvider>())
    } bind FirmwareUpdatedUseCase::class

    //Usage Recommendations
    single {
        // Single, so one repository over RecommendationSettingsDao exists. The bind exposes it as
        // UsageRecommendationRepo, the type the use case below asks for.
        UsageRecommendationRepoImpl(
            get<RecommendationSettingsDao>()
        )
    } bind UsageRecommendationRepo::class

    single {
        // Single, so every RecommendationViewModel reads through the same use case and therefore
        // the same repository.
        UsageRecommendationUseCaseImpl(get<UsageRecommendationRepo>())
    } bind UsageRecommendationUseCase::class

    // region Avatar manager
    single {
        // Single, so every AvatarViewModelImpl built below shares this one manager. The manager
        // keeps the viewModelScope it received on first resolution for as long as it exists,
        // independent of each view model's own scope.
        SoloAvatarStateManager(get<CoroutineScope>(named("viewModelScope")))
    } bind BaseAvatarStateManager::class
    // endregion

    factory { ObserveRCUConnectionCheckUseCaseImpl(get<RCUConnectionCheckService>()) } bind ObserveRCUConnectionCheckUseCase::class
    single { ObserveMacOsStartupItemNotificationUseCaseImpl() } bind ObserveMacOsStartupItemNotificationUseCase::class
    factory {
        // Adapts ChatState for WidgetViewModel, which takes it as ochvuc; one new adapter per
        // lookup.
        ObserveChatVisibilityUseCaseImpl(get<ChatState>())
    } bind ObserveChatVisibility::class

    // region AvatarViewModel
    factory<AvatarViewModel>(named(SOLO_AVATAR_VIEW_MODEL_NAME)) {
        // Factory under SOLO_AVATAR_VIEW_MODEL_NAME, so each lookup builds a new view model with a
        // fresh viewModelScope, while singles such as manager, oruc, cruc and drcuc stay shared
        // across instances. rsfxrender is a bound reference to execute on the RestartFunction
        // resolved at construction time, so later calls always use that same object.
        AvatarViewModelImpl(
            scope = get<CoroutineScope>(named("viewModelScope")),
            oinuc = get<ObserveUserTranscriptionUseCase>(),
            oluc = get<ObserveListeningUseCase>(),
            orcueuc = get<ObserveRCUEventsUseCase>(),
            ocrruc = get<ObserveCoreRenderRequestsUseCase>(),
            ottsruc = get<ObserveTextToSpeechRequestUseCase>(),
            ofuc = get<ObserveFeedbackUseCase>(),
            oaierrors = get<ObserveUserInputErrorEvents>(),
            ouserpuc = get<PlayChimeUseCase>(),
            manager = get<BaseAvatarStateManager>(),
            auuc = get<ApplicationUpdatedUseCase>(),
            auauc = get<ApplicationUpdateAvailableUseCase>(),
            orcuccuc = get<ObserveRCUConnectionCheckUseCase>(),
            aprruc = get<AccessibilityPermissionsRestartReminderUseCase>(),
            oruc = get<ObserveRestartErrorUseCase>(),
            omosinuc = get<ObserveMacOsStartupItemNotificationUseCase>(),
            olsuc = get<ObserveLoginStateUseCase>(),
            duc = get<DuckUseCase>(),
            ologinuc = get<OpenLoginPage>(),
            oinstallDriveruc = get<OpenInstallDriver>(),
            fuuc =  get<FirmwareUpdatedUseCase>(),
            cruc = get<ChangeRegionUseCase>(),
            rsfxrender = get<RestartFunction>()::execute,
            sErrorsEvents = get<StatusDiagnosticEvents>(),
            oLocalServerErrors = get<ObserveLocalServerErrors>(),
            drcuc = get<DefaultRenderConfirmationUseCase>()
        )
    } bind AvatarViewModel::class
    // endregion

    // region StatusViewModel
    factory {
        // Every argument is named, so order is free. oapuc is the single backed by
        // Dispatchers.Default, while scope is a new JavaFX-thread scope owned by this view model
        // instance alone.
        StatusViewModelImpl(
            ocsuc = get<ObserveConnectionStateUseCase>(),
            olsuc = get<ObserveLoginStateUseCase>(),
            odcsuc = get<ObserveDongleConnectionStateUseCase>(),
            obecsuc = get<ObserveBrowserExtensionConnectionStateUseCase>(),
            oapuc = get<ObserveAccessibilityPermissionsUseCase>(),
            ouauc = get<ObserveUsbAccessUseCase>(),
            owssuc = get<ObserveWebServerStartedUseCase>(),
            orbluc = get<ObserveRcuBatteryLevelUseCase>(),
            ographuc = get<OpenGetBrowserExtensionPage>(),
            ologinuc = get<OpenLoginPage>(),
            osapuc = get<OpenAccessibilitySettings>(),
            omsuc = get<ObserveMicrophonePermissionsStateUseCase>(),
            orcueuc = get<ObserveRCUEventsUseCase>(),
            oDiagerrors = get<StatusDiagnosticEvents>(),
            scope = get<CoroutineScope>(named("viewModelScope"))

        )
    } bind StatusViewModel::class
    // endregion

    //region TimerViewModel
    factory {
        val tuc = get<TimerUseCase>()
        // TimerUseCase is defined as a factory, so each TimerViewModel wraps its own
        // TimerUseCaseImpl built over the TimerManager that Koin provides.
        TimerViewModel(tuc, get<CoroutineScope>(named("viewModelScope")))
    }
    //endregion

    //region WidgetViewModel
    factory {
        // Debouncer is constructed inline rather than resolved from Koin, so each WidgetViewModel
        // debounces independently. The scope is passed positionally after named arguments, which
        // Kotlin accepts only while it stays in its declared parameter position.
        WidgetViewModel(
            orcueuc = get<ObserveRCUEventsUseCase>(),
            owcuc = get<ObserveWidgetCommandsUseCase>(),
            ochvuc = get<ObserveChatVisibility>(),
            hanuc = get<HideAppNotificationUseCase>(),
            debouncer = Debouncer(500L),
            uiHelper = get<UIHelper>(),
            get<CoroutineScope>(named("viewModelScope"))
        )
    }
    // endregion

    // region ToolbarViewModel
    factory {
        // ToolbarViewModelImpl and its injected OpenChatBotUseCaseImpl each get a different
        // viewModelScope. cruc, bruc, qaruc and owssuc are singles shared with the rest of the
        // module.
        ToolbarViewModelImpl(
            ocbuc = get<OpenChatBotUseCase>(),
            ohuc = get<OpenHelpUseCase>(),
            bruc = get<BuzzRemoteUseCase>(),
            olsuc = get<ObserveLoginStateUseCase>(),
            owssuc = get<ObserveWebServerStartedUseCase>(),
            ologinuc = get<OpenLoginPage>(),
            ologoutuc = get<OpenLogoutPage>(),
            otctuc = get<OpenTeacherToolkitPage>(),
            otcuc = get<OpenTermsAndConditionsPage>(),
            oppuc = get<OpenPrivacyPolicyPage>(),
            osiuc = get<OpenSupportInformationPage>(),
            qaruc = get<QuitAppRequestUseCase>(),
            cruc = get<ChangeRegionUseCase>(),
            scope = get<CoroutineScope>(named("viewModelScope"))

        )
    } bind ToolbarViewModel::class
    // endregion

    // region FTUE ViewModel
    factory {
        // Registered with no bind, so it is resolved by its concrete FTUEViewModel class; every
        // lookup creates a new instance with its own scope.
        FTUEViewModel(
            ftueDao = get<FtueDao>(),
            errorEvents = get<ObserveUserInputErrorEvents>(),
            oluc = get<ObserveLoginStateUseCase>(),
            odcsuc = get<ObserveDongleConnectionStateUseCase>(),
            oeuc = get<OpenExploreUseCase>(),
            scope = get<CoroutineScope>(named("viewModelScope"))
        )
    }
    // endregion

    // region Recommendation ViewModel
    factory {
        // Resolved by concrete class; uruc is the single UsageRecommendationUseCaseImpl, so all
        // instances observe the same recommendations source.
        RecommendationViewModel(
            uruc = get<UsageRecommendationUseCase>(),
            scope =  get<CoroutineScope>(named("viewModelScope"))
        )
    }
    // endregion

    // region Sticky notification ViewModel
    factory {
        // drcuc is the same DefaultRenderConfirmationUseCase single that AvatarViewModelImpl
        // receives, so both view models work against one shared instance.
        StickyNotificationViewModel(
            oruc = get<ObserveReminderUseCase>(),
            orluc = get<OpenReminderLink>(),
            pcuc = get<PlayChimeUseCase>(),
            drcuc = get<DefaultRenderConfirmationUseCase>(),
            scope = get<CoroutineScope>(named("viewModelScope"))
        )
    }
    // endregion

    single {
        // Koin registers whatever startListening() returns. Because this is a single, listening
        // starts on first resolution, and the object keeps the viewModelScope it received then.
        CurrentScreenState(
            scope = get<CoroutineScope>(named("viewModelScope")),
            gasuc = get<GetApplicationScreen>()
        ).startListening()
    } bind CurrentScreenState::class
}
