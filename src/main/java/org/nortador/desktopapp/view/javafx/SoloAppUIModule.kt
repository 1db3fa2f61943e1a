/*
 * Declares the Koin module that wires the solo desktop app's JavaFX user interface: its view
 * models, its overlay screens and the adapters behind the shared UI use case interfaces. Most
 * adapters are registered once under their own class and again under the interface that view
 * models ask for. The interface definition fetches the class definition, so when both are singles,
 * both types yield the same object. Every view model is given a coroutine scope qualified
 * "viewModelScope", and that scope is a factory, so each view model built gets a fresh scope bound
 * to the JavaFX thread. The private functions at the end build the status, widget and toolbar view
 * models by resolving their dependencies from the calling Koin scope.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.javafx.JavaFx
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.permissions.AccessibilityPermissions
import org.nortador.desktopapp.recommendations.RecommendationSettingsDao
import org.nortador.desktopapp.recommendations.UsageRecommendationRepoImpl
import org.nortador.desktopapp.service.RCUService
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.rcu.FirmwareUpdateManager
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.desktopapp.view.javafx.adapters.AccessibilityPermissionsRestartReminderUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ApplicationUpdateAvaliableUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ApplicationUpdatedUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.BuzzRemoteUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ChangeRegionUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.HideAppNotificationUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.NotifyHidInterfaceErrorUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveAccessibilityPermissionsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveBrowserExtensionConnectivityUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveRCUConnectionCheckUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveRestartErrorUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUsbAccessUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveWebServerStartedUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenChatBotUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenExploreUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenHelpUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenScreenSelectionPageImpl
import org.nortador.desktopapp.view.javafx.adapters.QuitAppRequestUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.RequestAttentionNotificationUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.UsageRecommendationUseCaseImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.annotations.AnnotationsOverlayScreen
import org.nortador.sharedui.avatarmanager.SoloAvatarStateManager
import org.nortador.sharedui.fxviews.widget.ExtendedTimerContainerPaneFactory
import org.nortador.sharedui.search.CaptureProcessor
import org.nortador.sharedui.search.SpotlightOverlayScreen
import org.nortador.sharedui.timers.ExtendedTimersUI
import org.nortador.sharedui.utils.Debouncer
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.AnnotationsViewModelImpl
import org.nortador.sharedui.viewmodels.AvatarViewModel
import org.nortador.sharedui.viewmodels.AvatarViewModelImpl
import org.nortador.sharedui.viewmodels.DiceViewModel
import org.nortador.sharedui.viewmodels.ExtendedTimersViewModel
import org.nortador.sharedui.viewmodels.FTUEViewModel
import org.nortador.sharedui.viewmodels.RecommendationViewModel
import org.nortador.sharedui.viewmodels.SpotlightViewModelImpl
import org.nortador.sharedui.viewmodels.StatusViewModelImpl
import org.nortador.sharedui.viewmodels.StickyNotificationViewModel
import org.nortador.sharedui.viewmodels.ToolbarViewModelImpl
import org.nortador.sharedui.viewmodels.WidgetViewModel
import org.nortador.sharedui.viewmodels.usecases.BuzzRemoteUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.DefaultRenderConfirmationUseCase
import org.nortador.sharedui.viewmodels.usecases.DuckUseCase
import org.nortador.sharedui.viewmodels.usecases.ExtendedTimersUseCase
import org.nortador.sharedui.viewmodels.usecases.GetApplicationScreen
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveProxyRequestCredentialsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUEventsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUsbAccessUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetState
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings
import org.nortador.sharedui.viewmodels.usecases.OpenChatBotUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenDiagnosticPage
import org.nortador.sharedui.viewmodels.usecases.OpenGetBrowserExtensionPage
import org.nortador.sharedui.viewmodels.usecases.OpenHelpUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage
import org.nortador.sharedui.viewmodels.usecases.OpenPrivacyPolicyPage
import org.nortador.sharedui.viewmodels.usecases.OpenProxyCredentialsConfiguration
import org.nortador.sharedui.viewmodels.usecases.OpenScreenSelectionPage
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage
import org.nortador.sharedui.viewmodels.usecases.OpenTeacherToolkitPage
import org.nortador.sharedui.viewmodels.usecases.OpenTermsAndConditionsPage
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents
// region start imports
import org.koin.dsl.bind
import org.nortador.desktopapp.view.javafx.adapters.ObserveMacOsStartupItemNotificationUseCaseImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveMacOsStartupItemNotificationUseCase
// endregion
// region overlays imports
import org.koin.dsl.binds
import org.nortador.desktopapp.DiceSceneProviderDefinition
import org.nortador.desktopapp.extendedtimers.ExtendedTimersAdapter
import org.nortador.desktopapp.view.javafx.adapters.ChangeAnnotationsPenColorUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ChangeAnnotationsToolUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ClearAnnotationsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.HideAnnotationsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.HideDiceUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.HideSpotlightUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.RedoAnnotationsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ShowAnnotationsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ShowDiceUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ShowSpotlightUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.UndoAnnotationsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.UndoSpotlightUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.SpotlightViewModel
import org.nortador.sharedui.viewmodels.usecases.ChangeAnnotationsPenColorUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeAnnotationsToolUseCase
import org.nortador.sharedui.viewmodels.usecases.ClearAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.HideAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.HideDiceUseCase
import org.nortador.sharedui.viewmodels.usecases.HideSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.RedoAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowDiceUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoSpotlightUseCase
// region remote imports
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.view.javafx.adapters.FirmwareUpdatedUseCaseImpl
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
// region ui imports
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.desktopapp.OpenSupportInformationPageImplFactory
import org.nortador.desktopapp.dataplatform.StatusDiagnosticEventsImpl
import org.nortador.desktopapp.recommendations.RecommendationSettingsDaoImpl
import org.nortador.desktopapp.recommendations.UsageRecommendationRepo
import org.nortador.desktopapp.sound.sound_effect.ErrorChime
import org.nortador.desktopapp.sound.sound_effect.MenuChime
import org.nortador.desktopapp.sound.sound_effect.SoundEffectPlayer
import org.nortador.desktopapp.sound.sound_effect.StartChime
import org.nortador.desktopapp.storage.ScreensConfigurationDao
import org.nortador.desktopapp.storage.modernimpl.ScreensConfigurationDaoImpl
import org.nortador.desktopapp.view.SoloUIHelperWrapper
import org.nortador.desktopapp.view.javafx.adapters.GetSoloApplicationScreen
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveLocalServerErrorsImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveProxyRequestCredentialsStateUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserInputErrorEventsImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveWidgetCommandsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenAccessibilitySettingsReminderDecorator
import org.nortador.desktopapp.view.javafx.adapters.OpenDiagnosticPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenGetBrowserExtensionPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenInstallDriverImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLoginPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLogoutPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenPrivacyPolicyPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenProxyCredentialsConfigurationImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenReminderLinkImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenTeacherToolkitPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenTermsAndConditionsPageImpl
import org.nortador.sharedui.avatarmanager.BaseAvatarStateManager
import org.nortador.sharedui.viewmodels.StatusViewModel
import org.nortador.sharedui.viewmodels.ToolbarViewModel
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdateAvailableUseCase
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLocalServerErrors
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUConnectionCheckUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import org.nortador.sharedui.viewmodels.usecases.OpenExploreUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenInstallDriver
import org.nortador.sharedui.viewmodels.usecases.OpenReminderLink
import org.nortador.sharedui.viewmodels.usecases.PlayChimeUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendationUseCase
// endregion

const val SOLO_AVATAR_VIEW_MODEL_NAME = "soloAvatarViewModel"

/**
 * With createdAtStart false, nothing here is built eagerly. A single is built on its first
 * resolution and then cached for the life of the Koin container. A factory builds a new object on
 * every resolution.
 */
val soloAppUiModule = module(
    createdAtStart = false,
) {
    // Because this is a factory, each resolution returns a new scope with its own SupervisorJob. A
    // failing child coroutine therefore does not cancel its siblings, and cancelling one
    // consumer's scope leaves the other consumers' scopes running. Dispatchers.JavaFx.immediate
    // runs work on the JavaFX application thread and skips re-dispatching when the caller is
    // already on that thread.
    factory<CoroutineScope>(named("viewModelScope")) {
        CoroutineScope(SupervisorJob() + Dispatchers.JavaFx.immediate)
    }

    // A factory, so every resolution wraps the BrowserConnectionState in a new adapter. The
    // interface alias further down is also a factory and keeps that per-resolution behaviour.
    factory {
        ObserveBrowserExtensionConnectivityUseCaseImpl(get<BrowserConnectionState>())
    }

    // Built once on first use. The AccessibilityPermissionsRestartReminderUseCase alias below
    // returns this same instance, so the avatar view model and any other consumer share one
    // object.
    single {
        AccessibilityPermissionsRestartReminderUseCaseImpl()
    }

    // A single with no dependencies. The ObserveRestartErrorUseCase alias below hands out this
    // same instance.
    single {
        ObserveRestartErrorUseCaseImpl()
    }

    // A single, also served by the ObserveUsbAccessUseCase alias, so the status view model and
    // other readers see one object.
    single {
        ObserveUsbAccessUseCaseImpl()
    }

    // Registered only under its own class, with no interface alias in this module. The
    // sticky-notification view model receives it through a type-inferred get().
    single {
        DefaultRenderConfirmationUseCase()
    }

    // Shared through the ObserveWebServerStartedUseCase alias. Both the status and toolbar view
    // models therefore observe the same instance.
    single {
        ObserveWebServerStartedUseCaseImpl()
    }

    // A factory, so each resolution of OpenExploreUseCase, for example by every new FTUE view
    // model, builds a new adapter over the same StageConfig and DesktopWrapper.
    factory {
        OpenExploreUseCaseImpl(
            stageConfig = get<StageConfig>(),
            desktopWrapper = get<DesktopWrapper>(),
        )
    }

    // A factory like the explore adapter. Each toolbar view model built gets its own help adapter.
    factory {
        OpenHelpUseCaseImpl(
            stageConfig = get<StageConfig>(),
            desktopWrapper = get<DesktopWrapper>(),
        )
    }

    // A single that holds a fresh viewModelScope for its whole life. Resolving it also resolves
    // CurrentScreenState, so the first request for this adapter starts screen listening if nothing
    // has done so yet.
    single {
        OpenScreenSelectionPageImpl(
            currentScreenState = get<CurrentScreenState>(),
            viewModelScope = get<CoroutineScope>(named("viewModelScope")),
        )
    }

    single {
        QuitAppRequestUseCaseImpl()
    }

    // Depends on the OpenLogoutPage alias below, which resolves to OpenLogoutPageImpl, and on the
    // login state and localization service. It is built once and shared with the
    // ChangeRegionUseCase alias.
    single {
        ChangeRegionUseCaseImpl(
            openLogoutPage = get<OpenLogoutPage>(),
            observeLoginStateUseCase = get<ObserveLoginStateUseCase>(),
            localizationService = get<LocalizationService>(),
        )
    }

    single {
        HideAppNotificationUseCaseImpl()
    }

    single {
        RequestAttentionNotificationUseCaseImpl()
    }

    single {
        NotifyHidInterfaceErrorUseCaseImpl()
    }

    // The anonymous object captures the Koin scope rather than the player. Each duck() call
    // therefore resolves TextToSpeechPlayer at call time and interrupts it, and building the use
    // case does not require the player to exist yet.
    factory<DuckUseCase> {
        object : DuckUseCase {
            override suspend fun duck() {
                get<TextToSpeechPlayer>().interrupt()
            }
        }
    }

    // Each positional get() infers its type from the constructor parameter; the third is the
    // qualified view-model scope. This single is the same object that the AnnotationsViewModel
    // alias and the annotation use cases below receive.
    single { AnnotationsViewModelImpl(get(), get(), get(named("viewModelScope"))) }

    // The dice view model is a single with its own fresh view-model scope.
    single { DiceViewModel(get(named("viewModelScope"))) }
    // A factory, so every resolution builds a new overlay screen while the annotations view model
    // it draws from stays shared. The host OS check runs again on each creation.
    factory { AnnotationsOverlayScreen(get(), get(), HostOS.hostOs.isWindows()) }
    // Registered under its concrete class and shared through the SpotlightViewModel alias below.
    // Its events and state dependencies are inferred from the constructor parameter names' types.
    single<SpotlightViewModelImpl> {
        SpotlightViewModelImpl(
            events = get(),
            state = get(),
            viewModelScope = get(named("viewModelScope")),
        )
    }
    // A factory, so each spotlight overlay screen built below receives its own capture processor.
    factory { CaptureProcessor(get(), get(), get()) }

    // A single, so the timers view model and its scope are created once. The use case and the UI
    // both resolve to the one ExtendedTimersAdapter bound below to both types, so etuc and ui
    // refer to the same object.
    single<ExtendedTimersViewModel> {
        
            val etuc = get<ExtendedTimersUseCase>()
            
        // The pane factory is itself a factory definition. This view model therefore gets a
        // private instance with its own view-model scope and localization flow.
        val factory = get<ExtendedTimerContainerPaneFactory>()
            
        // Resolving this single starts screen listening on first use, so building the timers view
        // model also starts screen tracking.
        val state = get<CurrentScreenState>()
            
        val scope = get<CoroutineScope>(named("viewModelScope"))
        
        // This is the same ExtendedTimersAdapter instance as etuc, reached through its
        // ExtendedTimersUI binding.
        val ui = get<ExtendedTimersUI>()
        
        // The fourth constructor parameter keeps its default value.
        ExtendedTimersViewModel(etuc, factory, state, ui = ui, scope = scope)
    
    }
    
    // Built once with its own view-model scope and the GetApplicationScreen adapter resolved from
    // the alias below.
    single<CurrentScreenState> {
        val scope = get<CoroutineScope>(named("viewModelScope"))
        // The registered object is whatever startListening returns, which the single's type
        // requires to be a CurrentScreenState. Because this is a single, listening starts once, on
        // the first resolution, and not at app start.
        CurrentScreenState(
                scope,
                get<GetApplicationScreen>()
            )
                .startListening()
    
    }
    
    // A factory: each resolution creates a new pane factory with a new view-model scope. It reads
    // localizationContextFlow from the LocalizationService at creation time.
    factory<ExtendedTimerContainerPaneFactory> {
        val scope = get<CoroutineScope>(named("viewModelScope"))
        ExtendedTimerContainerPaneFactory(
                scope,
                get<LocalizationService>()
                    .localizationContextFlow
            )
    
    }

    // Being a single, this scope is created once and is never tied to a view model. Permission
    // polling therefore keeps running regardless of which view models exist, and it runs off the
    // JavaFX thread.
    single {
        ObserveAccessibilityPermissionsUseCaseImpl(
            accessibilityPermissions = get<AccessibilityPermissions>(),
            // own scope on the default dispatcher
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        )
    }

    // A factory, so every toolbar view model resolves a new chat-bot adapter holding its own fresh
    // view-model scope.
    factory {
        OpenChatBotUseCaseImpl(
            chatHandler = get<ChatHandler>(),
            viewModelScope = get<CoroutineScope>(named("viewModelScope")),
        )
    }

    // A single shared with the BuzzRemoteUseCase alias at the end of the module, over the RCU
    // service and the stored device data.
    single {
        BuzzRemoteUseCaseImpl(
            rcuService = get<RCUService>(),
            deviceDataDao = get<DeviceDataDao>(),
        )
    }

    // A new adapter over the UpdateService for each resolution; the ApplicationUpdatedUseCase
    // alias is also a factory.
    factory {
        ApplicationUpdatedUseCaseImpl(get<UpdateService>())
    }

    // Same pattern as above, for the update-available use case, whose alias is also a factory.
    factory {
        ApplicationUpdateAvaliableUseCaseImpl(get<UpdateService>())
    }

    // All dependencies are resolved before the repository is constructed. The settings DAO comes
    // through the RecommendationSettingsDao alias, which hands back the
    // RecommendationSettingsDaoImpl instance.
    single {
        val appLocaleFlow = get<LocalizationService>().localizationContextFlow
        val recommendationSettingsDao = get<RecommendationSettingsDao>()
        val desktopWrapper = get<DesktopWrapper>()
        val stageConfig = get<StageConfig>()
        val client = get<NortadorRestServicesClient>()
        // A single, also returned by the UsageRecommendationRepo alias, so every recommendation
        // consumer reads from one repository.
        UsageRecommendationRepoImpl(
            appLocaleFlow = appLocaleFlow,
            recommendationSettingsDao = recommendationSettingsDao,
            desktopWrapper = desktopWrapper,
            stageConfig = stageConfig,
            restClient = client,
        )
    }

    // get() infers the repository type from the constructor parameter. The result is shared
    // through the UsageRecommendationUseCase alias with each RecommendationViewModel.
    single {
        UsageRecommendationUseCaseImpl(
            usageRecommendationRepository = get()
        )
    }

    // A single that keeps one view-model scope for its life. The BaseAvatarStateManager alias
    // returns this same instance, so every avatar view model drives one shared state manager.
    single {
        SoloAvatarStateManager(scope = get(named("viewModelScope")))
    }

    // A factory; get() infers the connection-check service type from the parameter.
    factory {
        ObserveRCUConnectionCheckUseCaseImpl(
            rcuConnectionCheckService = get()
        )
    }

    // A factory: every resolution, including the named one below, builds a new view model with a
    // new view-model scope. Dependencies that are factories, such as the duck, update and
    // firmware-updated use cases, are also built anew. restartFunction is a bound reference to
    // execute on the RestartFunction resolved at construction.
    factory<AvatarViewModel> {
        AvatarViewModelImpl(
            viewModelScope = get(named("viewModelScope")),
            observeUserTranscriptionUseCase = get(),
            observeListeningUseCase = get(),
            observeRCUEventsUseCase = get(),
            observeCoreRenderRequestsUseCase = get(),
            observeTextToSpeechRequestUseCase = get(),
            observeFeedbackUseCase = get(),
            observeUserInputErrorEvents = get(),
            playChimeUseCase = get(),
            avatarStateManager = get(),
            applicationUpdatedUseCase = get(),
            applicationUpdateAvailableUseCase = get(),
            observeRCUConnectionCheckUseCase = get(),
            accessibilityPermissionsRestartReminderUseCase = get(),
            observeRestartErrorUseCase = get(),
            observeMacOsStartupItemNotificationUseCase = get(),
            observeLoginStateUseCase = get(),
            duckUseCase = get(),
            openLoginPage = get(),
            openInstallDriver = get(),
            firmwareUpdatedUseCase = get(),
            changeRegionUseCase = get(),
            restartFunction = get<RestartFunction>()::execute,
            statusDiagnosticEvents = get(),
            observeLocalServerErrors = get(),
            observeTranscriptionRenderUseCase = get(),
            screenCaptureUseCase = get(),
            copyScreenCaptureText = get(),
            openScreenCaptureSearch = get(),
        )
    }

    // A factory with a fresh scope per instance. Its OpenExploreUseCase resolves through a factory
    // alias, so each FTUE view model gets its own explore adapter.
    factory {
        FTUEViewModel(
            ftueDao = get(),
            observeUserInputErrorEvents = get(),
            observeLoginStateUseCase = get(),
            observeDongleConnectionStateUseCase = get(),
            openExploreUseCase = get(),
            viewModelScope = get(named("viewModelScope"))
        )
    }

    // A factory, so each spotlight overlay gets a new CaptureProcessor while sharing the
    // CurrentScreenState single. isWindows is evaluated per creation.
    factory {
        SpotlightOverlayScreen(
            currentScreenState = get(),
            spotlightEvents = get(),
            screenCapture = get(),
            screenCaptureUseCase = get(),
            captureProcessor = get(),
            isWindows = HostOS.hostOs.isWindows()
        )
    }

    // Each resolution builds a new recommendation view model with its own scope over the shared
    // usage recommendation use case.
    factory<RecommendationViewModel> {
        RecommendationViewModel(
            usageRecommendationUseCase = get(),
            viewModelScope = get(named("viewModelScope"))
        )
    }

    // A factory with its own scope. Its firmwareUpdatedUseCase comes from a factory binding, so it
    // does not share an instance with the avatar view model's copy.
    factory<StickyNotificationViewModel> {
        StickyNotificationViewModel(
            observeReminderUseCase = get(),
            openReminderLink = get(),
            playChimeUseCase = get(),
            defaultRenderConfirmationUseCase = get(),
            observeTranscriptionModeUseCase = get(),
            screenCaptureUseCase = get(),
            openScreenCaptureSettings = get(),
            viewModelScope = get(named("viewModelScope")),
            firmwareUpdatedUseCase = get(),
            observeHideAnyStickyNotification = get(),
            statusDiagnosticEvents = get(),
        )
    }

    // region start
    single {
        // The bind makes this one single resolvable both as its class and as
        // ObserveMacOsStartupItemNotificationUseCase, which the avatar view model requests.
        ObserveMacOsStartupItemNotificationUseCaseImpl()
    } bind ObserveMacOsStartupItemNotificationUseCase::class
    // endregion

    // region overlays
    // The view models registered above under their classes, bound to the types the app and the
    // use cases resolve.
    single<AnnotationsViewModel> { get<AnnotationsViewModelImpl>() }
    // Hands out the SpotlightViewModelImpl single, so code resolving either type gets one object.
    single<SpotlightViewModel> { get<SpotlightViewModelImpl>() }
    // Show and hide take two inferred dependencies, while the others take one. All of these use
    // cases are singles built on first use.
    single<ShowAnnotationsUseCase> { ShowAnnotationsUseCaseImpl(get(), get()) }
    single<HideAnnotationsUseCase> { HideAnnotationsUseCaseImpl(get(), get()) }
    single<UndoAnnotationsUseCase> { UndoAnnotationsUseCaseImpl(get()) }
    single<RedoAnnotationsUseCase> { RedoAnnotationsUseCaseImpl(get()) }
    single<ClearAnnotationsUseCase> { ClearAnnotationsUseCaseImpl(get()) }
    single<ChangeAnnotationsPenColorUseCase> { ChangeAnnotationsPenColorUseCaseImpl(get()) }
    single<ChangeAnnotationsToolUseCase> { ChangeAnnotationsToolUseCaseImpl(get()) }
    // The spotlight use cases follow the same single pattern as the annotation ones, each with
    // dependencies inferred from its adapter's constructor.
    single<ShowSpotlightUseCase> { ShowSpotlightUseCaseImpl(get(), get()) }
    single<HideSpotlightUseCase> { HideSpotlightUseCaseImpl(get(), get()) }
    single<UndoSpotlightUseCase> { UndoSpotlightUseCaseImpl(get()) }
    // The dice use cases are singles; each get() infers its single dependency from the adapter
    // constructor.
    single<ShowDiceUseCase> { ShowDiceUseCaseImpl(get()) }
    single<HideDiceUseCase> { HideDiceUseCaseImpl(get()) }
    // Creates the definition object and invokes it with this Koin scope and the call's parameters.
    // The returned object is cached as a single of that returned type.
    single { DiceSceneProviderDefinition()(this, it) }
    // One adapter is both the timers use case of the panes and the timers UI that starts them.
    single { ExtendedTimersAdapter(get(), get()) } binds arrayOf(ExtendedTimersUseCase::class, ExtendedTimersUI::class)
    // endregion

    // region ui
    // The main screens' view models, built by the functions at the end of this file.
    factory<StatusViewModel> { createStatusViewModel(this, it) }
    // One widget view model is shared and also registered as ObserveWidgetState, so whatever
    // resolves the widget state observes this same view model.
    single<WidgetViewModel> { createWidgetViewModel(this, it) } bind ObserveWidgetState::class
    // A factory: each resolution calls createToolbarViewModel again and gets a new view model.
    factory<ToolbarViewModel> { createToolbarViewModel(this, it) }
    // Requests under this name delegate to the unnamed AvatarViewModel factory, so each one still
    // builds a new avatar view model.
    factory<AvatarViewModel>(named(SOLO_AVATAR_VIEW_MODEL_NAME)) { get<AvatarViewModel>() }

    // The adapters registered under their classes, bound to the use case types the screens resolve.
    single<OpenProxyCredentialsConfiguration> { get<OpenProxyCredentialsConfigurationImpl>() }
    // A single alias caches the first object it resolves; over a single target, that is the
    // target's own instance.
    single<QuitAppRequestUseCase> { get<QuitAppRequestUseCaseImpl>() }
    single<ChangeRegionUseCase> { get<ChangeRegionUseCaseImpl>() }
    single<HideAppNotificationUseCase> { get<HideAppNotificationUseCaseImpl>() }
    single<RequestAttentionNotificationUseCase> { get<RequestAttentionNotificationUseCaseImpl>() }
    single<ObserveUserInputErrorEvents> { get<ObserveUserInputErrorEventsImpl>() }
    // These aliases are factories over factory targets, so each request builds a new adapter.
    factory<ApplicationUpdatedUseCase> { get<ApplicationUpdatedUseCaseImpl>() }
    factory<ApplicationUpdateAvailableUseCase> { get<ApplicationUpdateAvaliableUseCaseImpl>() }
    factory<ObserveRCUConnectionCheckUseCase> { get<ObserveRCUConnectionCheckUseCaseImpl>() }
    // A single alias over a single target, so the avatar view model's reminder use case is the
    // same object as the class-registered one.
    single<AccessibilityPermissionsRestartReminderUseCase> { get<AccessibilityPermissionsRestartReminderUseCaseImpl>() }
    single<ObserveRestartErrorUseCase> { get<ObserveRestartErrorUseCaseImpl>() }
    single<OpenLoginPage> { get<OpenLoginPageImpl>() }
    single<OpenLogoutPage> { get<OpenLogoutPageImpl>() }
    single<OpenInstallDriver> { get<OpenInstallDriverImpl>() }
    single<ObserveLocalServerErrors> { get<ObserveLocalServerErrorsImpl>() }
    // Gives code that asks for the base type the same SoloAvatarStateManager single used by the
    // avatar view models.
    single<BaseAvatarStateManager> { get<SoloAvatarStateManager>() }
    single<ObserveWidgetCommandsUseCase> { get<ObserveWidgetCommandsUseCaseImpl>() }
    // The chat, help and explore aliases are factories over factories, so each consumer gets a new
    // adapter and a new scope.
    factory<OpenChatBotUseCase> { get<OpenChatBotUseCaseImpl>() }
    factory<OpenHelpUseCase> { get<OpenHelpUseCaseImpl>() }
    factory<OpenExploreUseCase> { get<OpenExploreUseCaseImpl>() }
    single<ObserveWebServerStartedUseCase> { get<ObserveWebServerStartedUseCaseImpl>() }
    single<OpenTeacherToolkitPage> { get<OpenTeacherToolkitPageImpl>() }
    single<OpenTermsAndConditionsPage> { get<OpenTermsAndConditionsPageImpl>() }
    single<OpenPrivacyPolicyPage> { get<OpenPrivacyPolicyPageImpl>() }
    single<OpenDiagnosticPage> { get<OpenDiagnosticPageImpl>() }
    single<OpenGetBrowserExtensionPage> { get<OpenGetBrowserExtensionPageImpl>() }
    single<OpenReminderLink> { get<OpenReminderLinkImpl>() }
    single<OpenScreenSelectionPage> { get<OpenScreenSelectionPageImpl>() }
    // Requests for OpenAccessibilitySettings receive OpenAccessibilitySettingsReminderDecorator,
    // not a direct settings opener.
    single<OpenAccessibilitySettings> { get<OpenAccessibilitySettingsReminderDecorator>() }
    single<ObserveConnectionStateUseCase> { get<ObserveConnectionStateUseCaseImpl>() }
    single<ObserveProxyRequestCredentialsStateUseCase> { get<ObserveProxyRequestCredentialsStateUseCaseImpl>() }
    // A factory alias over the factory browser-extension adapter, so each status view model gets a
    // new adapter.
    factory<ObserveBrowserExtensionConnectionStateUseCase> { get<ObserveBrowserExtensionConnectivityUseCaseImpl>() }
    single<ObserveAccessibilityPermissionsUseCase> { get<ObserveAccessibilityPermissionsUseCaseImpl>() }
    single<ObserveUsbAccessUseCase> { get<ObserveUsbAccessUseCaseImpl>() }
    // This alias is what the recommendation repository resolves at construction.
    single<RecommendationSettingsDao> { get<RecommendationSettingsDaoImpl>() }
    single<UsageRecommendationRepo> { get<UsageRecommendationRepoImpl>() }
    single<UsageRecommendationUseCase> { get<UsageRecommendationUseCaseImpl>() }
    // A factory; CurrentScreenState resolves it only once, at its own creation.
    factory<GetApplicationScreen> { get<GetSoloApplicationScreen>() }
    single<ScreensConfigurationDao> { get<ScreensConfigurationDaoImpl>() }
    // The widget view model receives its UIHelper through this alias.
    single<UIHelper> { get<SoloUIHelperWrapper>() }
    // The factory's result is cast at resolution time; if it is not an OpenSupportInformationPage,
    // resolving this type throws a ClassCastException.
    single<OpenSupportInformationPage> { OpenSupportInformationPageImplFactory()(this, it) as OpenSupportInformationPage }
    // Built directly rather than through an alias, over the shared AnalyticsLogger. It is passed
    // to the status, avatar and sticky-notification view models.
    single<StatusDiagnosticEvents> { StatusDiagnosticEventsImpl(get<AnalyticsLogger>()) }

    // The chimes are the app's sound effects.
    single<PlayChimeUseCase> {
        // The player is resolved once, when this single is built, and every chime afterwards
        // reuses it.
        val player = get<SoundEffectPlayer>()
        // Each method forwards one fixed sound effect to the player and suspends for as long as
        // player.play does.
        object : PlayChimeUseCase {
            override suspend fun playErrorChime() = player.play(ErrorChime)
            override suspend fun playMenuChime() = player.play(MenuChime)
            override suspend fun playListeningStartChime() = player.play(StartChime)
        }
    }
    // endregion

    // region remote
    factory {
        // A factory bound to FirmwareUpdatedUseCase, so each request by that interface builds a
        // new adapter over the firmware download service, update manager and USB provider.
        FirmwareUpdatedUseCaseImpl(
            firmwareDownloadService = get<FirmwareUpdateService>(),
            firmwareUpdateManager = get<FirmwareUpdateManager>(),
            usbProvider = get<USBProvider>(),
        )
    } bind FirmwareUpdatedUseCase::class
    // Returns the BuzzRemoteUseCaseImpl single for the toolbar view models.
    single<BuzzRemoteUseCase> { get<BuzzRemoteUseCaseImpl>() }
    // endregion

}

// Factories that build the status, widget and toolbar view models by resolving their
// use cases from the Koin scope and passing them to the constructors.

// View models and overlay screens of the solo app, all view models running on the shared "viewModelScope".

// Koin definitions for the extended timers view model, the current screen state and the
// extended timer container pane factory, built from objects resolved in the Koin scope.

private fun createStatusViewModel(
    scope: Scope,
    parmMap: ParametersHolder
): StatusViewModelImpl = StatusViewModelImpl(
    scope.get<ObserveConnectionStateUseCase>(),
    scope.get<ObserveLoginStateUseCase>(),
    scope.get<ObserveProxyRequestCredentialsStateUseCase>(),
    scope.get<ObserveDongleConnectionStateUseCase>(),
    scope.get<ObserveBrowserExtensionConnectionStateUseCase>(),
    scope.get<ObserveAccessibilityPermissionsUseCase>(),
    scope.get<ObserveUsbAccessUseCase>(),
    scope.get<ObserveWebServerStartedUseCase>(),
    scope.get<ObserveRcuBatteryLevelUseCase>(),
    scope.get<OpenGetBrowserExtensionPage>(),
    scope.get<OpenLoginPage>(),
    scope.get<OpenProxyCredentialsConfiguration>(),
    scope.get<OpenAccessibilitySettings>(),
    scope.get<ObserveMicrophonePermissionsStateUseCase>(),
    scope.get<ObserveRCUEventsUseCase>(),
    scope.get<StatusDiagnosticEvents>(),
    viewModelScope = scope.get<CoroutineScope>(named("viewModelScope"))
)

/**
 * The named debouncer argument sits in its own position, so the positional arguments after it
 * still line up. Because the widget view model is a single, only one Debouncer is ever constructed
 * here.
 */
private fun createWidgetViewModel(
    scope: Scope,
    parmMap: ParametersHolder,
): WidgetViewModel = WidgetViewModel(
    scope.get<ObserveRCUEventsUseCase>(),
    scope.get<ObserveWidgetCommandsUseCase>(),
    scope.get<HideAppNotificationUseCase>(),
    debouncer = Debouncer(500L),
    scope.get<UIHelper>(),
    viewModelScope = scope.get<CoroutineScope>(named("viewModelScope"))
)

/**
 * Called by a factory, so every toolbar view model built resolves new chat-bot and help adapters.
 * The other use cases come from singles and are shared.
 */
private fun createToolbarViewModel(
    scope: Scope,
    parmMap: ParametersHolder,
): ToolbarViewModelImpl = ToolbarViewModelImpl(
    scope.get<OpenChatBotUseCase>(),
    scope.get<OpenHelpUseCase>(),
    scope.get<BuzzRemoteUseCase>(),
    scope.get<ObserveLoginStateUseCase>(),
    scope.get<ObserveWebServerStartedUseCase>(),
    scope.get<OpenLoginPage>(),
    scope.get<OpenLogoutPage>(),
    scope.get<OpenTeacherToolkitPage>(),
    scope.get<OpenTermsAndConditionsPage>(),
    scope.get<OpenPrivacyPolicyPage>(),
    scope.get<OpenDiagnosticPage>(),
    scope.get<OpenSupportInformationPage>(),
    scope.get<QuitAppRequestUseCase>(),
    scope.get<ChangeRegionUseCase>(),
    scope.get<OpenScreenSelectionPage>(),
    localizationContextFlow = scope.get<LocalizationService>().localizationContextFlow,
    viewModelScope = scope.get<CoroutineScope>(named("viewModelScope")),
)

// Definitions whose classes do not compile yet; they join the module as they do.

// Definitions whose classes do not compile yet; they join the module as they do.

// Definitions whose classes do not compile yet; they join the module as they do.

// Definitions whose classes do not compile yet; they join the module as they do.

// Definitions whose classes do not compile yet; they join the module as they do.

// Definitions whose classes do not compile yet; they join the module as they do.
