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
import org.nortador.desktopapp.recommendations.RecommendationSettingsDao
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.rcu.FirmwareUpdateManager
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.desktopapp.view.javafx.adapters.AccessibilityPermissionsRestartReminderUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ChangeRegionUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.HideAppNotificationUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.NotifyHidInterfaceErrorUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveBrowserExtensionConnectivityUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveRestartErrorUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUsbAccessUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveWebServerStartedUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenExploreUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenHelpUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenScreenSelectionPageImpl
import org.nortador.desktopapp.view.javafx.adapters.QuitAppRequestUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.RequestAttentionNotificationUseCaseImpl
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

const val SOLO_AVATAR_VIEW_MODEL_NAME = "soloAvatarViewModel"

/**
 * Singles in this module are created on first request, not when the module loads.
 */
val soloAppUiModule = module(
    createEagerInstances = false,
) {
    // Factory, so every injection gets a fresh scope. SupervisorJob keeps one failed child from
    // cancelling its siblings. JavaFx.immediate runs code at once when already on the FX thread
    // instead of re-posting it. Nothing in this module cancels these scopes.
    factory<CoroutineScope>(named("viewModelScope")) {
        CoroutineScope(SupervisorJob() + Dispatchers.JavaFx.immediate)
    }

    factory {
        ObserveBrowserExtensionConnectivityUseCaseImpl(get<BrowserConnectionState>())
    }


    single {
        AccessibilityPermissionsRestartReminderUseCaseImpl()
    }

    single {
        ObserveRestartErrorUseCaseImpl()
    }

    single {
        ObserveUsbAccessUseCaseImpl()
    }

    single {
        DefaultRenderConfirmationUseCase()
    }

    single {
        ObserveWebServerStartedUseCaseImpl()
    }


    factory {
        OpenExploreUseCaseImpl(
            stageConfig = get<StageConfig>(),
            desktopWrapper = get<DesktopWrapper>(),
        )
    }

    factory {
        OpenHelpUseCaseImpl(
            stageConfig = get<StageConfig>(),
            desktopWrapper = get<DesktopWrapper>(),
        )
    }


    // As a single, this captures one viewModelScope for the container's lifetime, whereas the
    // factory-built OpenChatBotUseCaseImpl gets a new scope per instance.
    single {
        OpenScreenSelectionPageImpl(
            currentScreenState = get<CurrentScreenState>(),
            viewModelScope = get<CoroutineScope>(named("viewModelScope")),
        )
    }

    single {
        QuitAppRequestUseCaseImpl()
    }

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

    // TextToSpeechPlayer is resolved on each duck() call rather than when this object is built, so
    // the player is only required once ducking actually happens.
    factory<DuckUseCase> {
        object : DuckUseCase {
            override suspend fun duck() {
                get<TextToSpeechPlayer>().interrupt()
            }
        }
    }







    // single keeps one instance for the module's lifetime, so every screen injecting it shares the
    // same annotations state.
    single { AnnotationsViewModelImpl(get(), get(), get(named("viewModelScope"))) }

    single { DiceViewModel(get(named("viewModelScope"))) }
    // The host OS check runs each time a screen is built, not once when the module loads.
    factory { AnnotationsOverlayScreen(get(), get(), HostOS.hostOs.isWindows()) }
    // The explicit type binds this under SpotlightViewModelImpl itself, so only requests for that
    // class resolve to it; other types it implements are not bound here.
    single<SpotlightViewModelImpl> {
        SpotlightViewModelImpl(
            events = get(),
            state = get(),
            viewModelScope = get(named("viewModelScope")),
        )
    }
    // The three unnamed get() calls are resolved by parameter type, so their order here does not
    // matter.
    factory { CaptureProcessor(get(), get(), get()) }



    // Being a single, the view model resolves the pane factory once and gets one instance.
    single<ExtendedTimersViewModel> {
        
            val etuc = get<ExtendedTimersUseCase>()
            
        val factory = get<ExtendedTimerContainerPaneFactory>()
            
        val state = get<CurrentScreenState>()
            
        // Resolution fails unless a CoroutineScope is registered under this exact qualifier.
        val scope = get<CoroutineScope>(named("viewModelScope"))
        
        val ui = get<ExtendedTimersUI>()
        
        // The fourth constructor parameter keeps its default value.
        ExtendedTimersViewModel(etuc, factory, state, ui = ui, scope = scope)
    
            
    }
    
        
    single<CurrentScreenState> {
        val scope = get<CoroutineScope>(named("viewModelScope"))
        // The stored value is what startListening() returns, so it must be a CurrentScreenState;
        // being a single, listening starts once, on first resolution.
        CurrentScreenState(
                scope,
                get<GetApplicationScreen>()
            )
                .startListening()
    
            
    }
    
        
    // A factory, not a single: each get builds a new pane factory, all sharing the
    // "viewModelScope" coroutine scope.
    factory<ExtendedTimerContainerPaneFactory> {
        val scope = get<CoroutineScope>(named("viewModelScope"))
        ExtendedTimerContainerPaneFactory(
                scope,
                get<LocalizationService>()
                    .localizationContextFlow
            )
    
            
    }
    
}

// Factories that build the status, widget and toolbar view models by resolving their
// use cases from the Koin scope and passing them to the constructors.




// View models and overlay screens of the solo app, all view models running on the shared "viewModelScope".

// Koin definitions for the extended timers view model, the current screen state and the
// extended timer container pane factory, built from objects resolved in the Koin scope.
