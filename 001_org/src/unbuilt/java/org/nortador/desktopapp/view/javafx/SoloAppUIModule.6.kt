/*
 * Registers with Koin how each part of the solo app's JavaFX UI is built: use case adapters, view
 * models, overlay screens and capture helpers. Each `single` block yields one instance shared for
 * the life of the container, while each `factory` block builds a new instance every time it is
 * resolved. The `bind` and `binds` calls let consumers ask for an interface and get the concrete
 * adapter. View models get their coroutine scope through the `viewModelScope` qualifier. Other
 * definitions are resolved by type through `get()`, so every dependency they name must be declared
 * in some loaded module when they are first resolved.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module
import org.nortador.desktopapp.extendedtimers.ExtendedTimersAdapter
import org.nortador.desktopapp.recommendations.UsageRecommendationRepo
import org.nortador.desktopapp.recommendations.UsageRecommendationRepoImpl
import org.nortador.desktopapp.view.javafx.adapters.AccessibilityPermissionsRestartReminderUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ApplicationUpdateAvaliableUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ApplicationUpdatedUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.BuzzRemoteUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ChangeAnnotationsPenColorUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ChangeAnnotationsToolUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ChangeRegionUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ClearAnnotationsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.FirmwareUpdatedUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.HideAnnotationsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.HideAppNotificationUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.HideDiceUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.HideSpotlightUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.NotifyHidInterfaceErrorUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveAccessibilityPermissionsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveBrowserExtensionConnectivityUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveMacOsStartupItemNotificationUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveRCUConnectionCheckUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveRestartErrorUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUsbAccessUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveWebServerStartedUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenChatBotUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenExploreUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenHelpUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenScreenSelectionPageImpl
import org.nortador.desktopapp.view.javafx.adapters.QuitAppRequestUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.RedoAnnotationsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.RequestAttentionNotificationUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ShowAnnotationsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ShowDiceUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ShowSpotlightUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.UndoAnnotationsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.UndoSpotlightUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.UsageRecommendationUseCaseImpl
import org.nortador.sharedui.annotations.AnnotationsOverlayScreen
import org.nortador.sharedui.avatarmanager.BaseAvatarStateManager
import org.nortador.sharedui.avatarmanager.SoloAvatarStateManager
import org.nortador.sharedui.fxviews.widget.ExtendedTimerContainerPaneFactory
import org.nortador.sharedui.search.CaptureProcessor
import org.nortador.sharedui.search.SpotlightOverlayScreen
import org.nortador.sharedui.timers.ExtendedTimersUI
import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.AnnotationsViewModelImpl
import org.nortador.sharedui.viewmodels.AvatarViewModel
import org.nortador.sharedui.viewmodels.DiceViewModel
import org.nortador.sharedui.viewmodels.ExtendedTimersViewModel
import org.nortador.sharedui.viewmodels.FTUEViewModel
import org.nortador.sharedui.viewmodels.RecommendationViewModel
import org.nortador.sharedui.viewmodels.SpotlightViewModel
import org.nortador.sharedui.viewmodels.SpotlightViewModelImpl
import org.nortador.sharedui.viewmodels.StatusViewModel
import org.nortador.sharedui.viewmodels.StatusViewModelImpl
import org.nortador.sharedui.viewmodels.StickyNotificationViewModel
import org.nortador.sharedui.viewmodels.ToolbarViewModel
import org.nortador.sharedui.viewmodels.ToolbarViewModelImpl
import org.nortador.sharedui.viewmodels.WidgetViewModel
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdateAvailableUseCase
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.BuzzRemoteUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeAnnotationsPenColorUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeAnnotationsToolUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.ClearAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.DefaultRenderConfirmationUseCase
import org.nortador.sharedui.viewmodels.usecases.DuckUseCase
import org.nortador.sharedui.viewmodels.usecases.ExtendedTimersUseCase
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.HideAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.HideDiceUseCase
import org.nortador.sharedui.viewmodels.usecases.HideSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.NotifyHidInterfaceErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMacOsStartupItemNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUConnectionCheckUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUsbAccessUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetState
import org.nortador.sharedui.viewmodels.usecases.OpenChatBotUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenExploreUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenHelpUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenScreenSelectionPage
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.RedoAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowDiceUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendationUseCase

/**
 * Koin definitions for the solo app UI: use case adapters, view models and overlay screens.
 */
val soloAppUiModule = module {

    /**
     * View model scope, injected by name into the view models below.
     */
    factory(named("viewModelScope")) { CoroutineScope(Dispatchers.Default + SupervisorJob()) }

    // A factory, so each consumer gets its own adapter. The connection state flow is resolved by
    // type, so this adapter shares whatever flow instance the container provides.
    factory {
        ObserveBrowserExtensionConnectivityUseCaseImpl(
            connectionStateFlow = get()
        )
    } bind ObserveBrowserExtensionConnectionStateUseCase::class

    // Each single here is created once, on first request, and that one instance is then shared by
    // every consumer of the bound use case interface.
    single {
        ObserveAccessibilityPermissionsUseCaseImpl(get())
    } bind ObserveAccessibilityPermissionsUseCase::class

    single {
        AccessibilityPermissionsRestartReminderUseCaseImpl(get())
    } bind AccessibilityPermissionsRestartReminderUseCase::class

    single {
        ObserveRestartErrorUseCaseImpl(get())
    } bind ObserveRestartErrorUseCase::class

    single {
        ObserveUsbAccessUseCaseImpl(get())
    } bind ObserveUsbAccessUseCase::class

    // There is no bind here, so this use case can only be resolved by its concrete class
    // `DefaultRenderConfirmationUseCase`.
    single {
        DefaultRenderConfirmationUseCase()
    }

    single {
        ObserveWebServerStartedUseCaseImpl(get())
    } bind ObserveWebServerStartedUseCase::class

    // The open use cases are factories, so each injection site gets a fresh adapter. Any state
    // they keep is not shared between consumers.
    factory {
        OpenChatBotUseCaseImpl(get())
    } bind OpenChatBotUseCase::class

    factory {
        OpenExploreUseCaseImpl(get())
    } bind OpenExploreUseCase::class

    factory {
        OpenHelpUseCaseImpl(get())
    } bind OpenHelpUseCase::class

    single {
        BuzzRemoteUseCaseImpl(get())
    } bind BuzzRemoteUseCase::class

    single {
        OpenScreenSelectionPageImpl(get())
    } bind OpenScreenSelectionPage::class

    single {
        QuitAppRequestUseCaseImpl(get())
    } bind QuitAppRequestUseCase::class

    single {
        ChangeRegionUseCaseImpl(get())
    } bind ChangeRegionUseCase::class

    single {
        HideAppNotificationUseCaseImpl(get())
    } bind HideAppNotificationUseCase::class

    single {
        RequestAttentionNotificationUseCaseImpl(get())
    } bind RequestAttentionNotificationUseCase::class

    single {
        NotifyHidInterfaceErrorUseCaseImpl(get())
    } bind NotifyHidInterfaceErrorUseCase::class

    // This is also registered without a bind, so it is resolvable only as `DuckUseCase`. As a
    // factory, every request gets a new instance.
    factory {
        DuckUseCase(get())
    }

    factory {
        ApplicationUpdatedUseCaseImpl(get())
    } bind ApplicationUpdatedUseCase::class

    factory {
        ApplicationUpdateAvaliableUseCaseImpl(get())
    } bind ApplicationUpdateAvailableUseCase::class

    factory {
        FirmwareUpdatedUseCaseImpl(get())
    } bind FirmwareUpdatedUseCase::class

    // Held as one instance, so every consumer asking for `UsageRecommendationRepo` works against
    // the same repository.
    single {
        UsageRecommendationRepoImpl(get())
    } bind UsageRecommendationRepo::class

    single {
        UsageRecommendationUseCaseImpl(get())
    } bind UsageRecommendationUseCase::class

    // One avatar state manager is shared app-wide. Because of the bind, a request for
    // `BaseAvatarStateManager` returns this solo implementation.
    single {
        SoloAvatarStateManager(
            audioService = get(),
            eventBus = get(),
            animationConfigService = get()
        )
    } bind BaseAvatarStateManager::class

    factory {
        ObserveRCUConnectionCheckUseCaseImpl(get())
    } bind ObserveRCUConnectionCheckUseCase::class

    single {
        ObserveMacOsStartupItemNotificationUseCaseImpl(get())
    } bind ObserveMacOsStartupItemNotificationUseCase::class

    // Registered under the `soloAvatarViewModel` qualifier and also bound to `AvatarViewModel`, so
    // it can be resolved with or without the name. Each resolution builds a new view model. It
    // also gets a new scope, because the `viewModelScope` definition is itself a factory.
    factory<AvatarViewModel>(named("soloAvatarViewModel")) {
        AvatarViewModel(
            viewModelScope = get(named("viewModelScope")),
            avatarStateManager = get(),
            eventBus = get(),
        )
    } bind AvatarViewModel::class

    // This takes `dispatchers` from the container rather than the named view model scope.
    factory {
        StatusViewModelImpl(
            dispatchers = get(),
            observeChatBotIntegrationStatusUseCase = get(),
        )
    } bind StatusViewModel::class

    // One widget view model is shared. Because of the bind, any code that resolves
    // `ObserveWidgetState` gets this same instance and sees the state held by the view model.
    single {
        WidgetViewModel(
            widgetService = get(),
            widgetWindowService = get(),
            widgetTrackingService = get(),
            getNextIdUseCase = get(),
            userInputService = get(),
            eventBus = get(),
            recommendationRepo = get(),
            extendedTimersWidgetOpener = get(),
        )
    } bind ObserveWidgetState::class

    factory {
        ToolbarViewModelImpl(
            widgetService = get(),
            widgetTrackingService = get(),
            isEdgeBrowserAvailableUseCase = get()
        )
    } bind ToolbarViewModel::class

    // This pulls the `currentState` property out of the accessibility permissions use case
    // registered above. As that use case is a single, every FTUE view model reads the same source,
    // even though the view model itself is a factory.
    factory {
        FTUEViewModel(
            observeAccessibilityPermissionsFlow = get<ObserveAccessibilityPermissionsUseCase>().currentState,
        )
    }

    // As a single, this view model resolves the named scope exactly once and keeps that scope for
    // the container's lifetime. Annotation state therefore persists across every screen that
    // injects it.
    single {
        AnnotationsViewModelImpl(
            viewModelScope = get(named("viewModelScope")),
            dataServices = get(),
            annotationsCaptureProvider = get()
        )
    } bind AnnotationsViewModel::class

    // This has no bind, so consumers must ask for `DiceViewModel` directly. It is a single, so all
    // consumers share one dice state.
    single {
        DiceViewModel(
            viewModelScope = get(named("viewModelScope")),
            diceService = get()
        )
    }

    // A factory, so each request builds a separate overlay screen around the shared annotations
    // config.
    factory {
        AnnotationsOverlayScreen(
            annotationsConfig = get()
        )
    }

    // One spotlight view model is shared through the `SpotlightViewModel` interface. It uses its
    // own scope, resolved once.
    single {
        SpotlightViewModelImpl(
            viewModelScope = get(named("viewModelScope")),
            spotlightService = get()
        )
    } bind SpotlightViewModel::class

    // The pixel ratio is looked up by the `soloPixelRatio` qualifier. The recommendation view
    // model below uses the same qualifier, so both read the same value.
    factory {
        CaptureProcessor(
            devicePixelRatio = get(named("soloPixelRatio"))
        )
    }

    // `captureProcessor = get()` resolves the factory just above it. Each spotlight overlay screen
    // therefore gets its own new `CaptureProcessor`.
    factory {
        SpotlightOverlayScreen(
            config = get(),
            captureProcessor = get()
        )
    }

    // Each request builds a new recommendation view model. Its `uiPixelRatio` comes from the same
    // `soloPixelRatio` definition as the capture processor.
    factory {
        RecommendationViewModel(
            recommendationRepo = get(),
            widgetStateService = get(),
            observePointerStatusUseCase = get(),
            uiPixelRatio = get(named("soloPixelRatio"))
        )
    }

    // A factory, so each sticky notification view model gets a new instance and, through the
    // factory scope definition, a new coroutine scope.
    factory {
        StickyNotificationViewModel(
            viewModelScope = get(named("viewModelScope")),
            observePointingModeInfoUseCase = get()
        )
    }
    // `singleOf` builds the adapter by resolving each of its constructor parameters by type.
    // Through `binds`, that one instance answers both `ExtendedTimersUseCase` and
    // `ExtendedTimersUI` requests, so the timer logic and timer UI share state.
    singleOf(::ExtendedTimersAdapter) binds arrayOf(ExtendedTimersUseCase::class, ExtendedTimersUI::class)
    // `extendedTimersUseCase = get()` receives the shared `ExtendedTimersAdapter` registered just
    // above. The scope type is given explicitly in the `get` call on the next line.
    single {
        ExtendedTimersViewModel(
            viewModelScope = get<CoroutineScope>(named("viewModelScope")),
            extendedTimersUseCase = get(),
            observeChatBotIntegrationStatusUseCase = get()
        )
    }

    // A single, so every consumer reads and updates the same `CurrentScreenState`.
    single {
        CurrentScreenState()
    } bind CurrentScreenState::class

    // `factoryOf` fills each constructor parameter by type and builds a new adapter per request. A
    // parameter type with no definition causes resolution to fail when the adapter is first
    // requested.
    factoryOf(::ShowAnnotationsUseCaseImpl) bind ShowAnnotationsUseCase::class

    factoryOf(::HideAnnotationsUseCaseImpl) bind HideAnnotationsUseCase::class

    factoryOf(::UndoAnnotationsUseCaseImpl) bind UndoAnnotationsUseCase::class
    factoryOf(::RedoAnnotationsUseCaseImpl) bind RedoAnnotationsUseCase::class

    factoryOf(::ClearAnnotationsUseCaseImpl) bind ClearAnnotationsUseCase::class

    factoryOf(::ChangeAnnotationsPenColorUseCaseImpl) bind ChangeAnnotationsPenColorUseCase::class

    factoryOf(::ChangeAnnotationsToolUseCaseImpl) bind ChangeAnnotationsToolUseCase::class
    // The spotlight and dice use cases follow the same pattern. Each is a new adapter per request,
    // bound to its interface.
    factoryOf(::ShowSpotlightUseCaseImpl) bind ShowSpotlightUseCase::class
    factoryOf(::HideSpotlightUseCaseImpl) bind HideSpotlightUseCase::class
    factoryOf(::UndoSpotlightUseCaseImpl) bind UndoSpotlightUseCase::class
    factoryOf(::ShowDiceUseCaseImpl) bind ShowDiceUseCase::class
    factoryOf(::HideDiceUseCaseImpl) bind HideDiceUseCase::class

    // The factory receives the `ExtendedTimerContainerPane` constructor reference instead of a
    // built pane, so that it can create new panes whenever it is called.
    factory {
        ExtendedTimerContainerPaneFactory(::ExtendedTimerContainerPane)
    }
}
