/*
 * Registers the solo desktop app's UI object graph with Koin: use-case implementations, view
 * models, overlay screens and timer adapters. Most entries map an implementation class to the
 * interface its consumers request through `bind`, `binds` or a typed definition. `single` entries
 * create one instance on first resolution and share it among every later requester, while
 * `factory` entries build a new instance on each request. Constructor arguments come from `get()`
 * and are resolved lazily, so a dependency defined in another module only has to be loaded into
 * the same Koin application before the first resolution.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.module.Module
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
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMacOsStartupItemNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUConnectionCheckUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUsbAccessUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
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

// Koin definitions for the solo app UI: use cases, view models and overlay screens.
val soloAppUiModule: Module = module {
    // Being a factory, each request for the "viewModelScope" qualifier gets a new, independent
    // scope. SupervisorJob stops one failed child coroutine from cancelling its siblings or the
    // scope. Dispatchers.Default keeps the work off the JavaFX application thread. The module
    // never cancels these scopes, so each requester owns the lifetime of the one it receives.
    factory<CoroutineScope>(qualifier = named("viewModelScope")) {
        CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }

    // This factory builds a fresh instance on every injection. It can be resolved as
    // ObserveBrowserExtensionConnectionStateUseCase, the interface name given in `bind`, and also
    // by its concrete class.
    factory {
        ObserveBrowserExtensionConnectivityUseCaseImpl(get())
    } bind ObserveBrowserExtensionConnectionStateUseCase::class

    // As a single, one instance is created lazily on first request. Any state it keeps is seen by
    // every consumer of ObserveAccessibilityPermissionsUseCase.
    single {
        ObserveAccessibilityPermissionsUseCaseImpl(get())
    } bind ObserveAccessibilityPermissionsUseCase::class

    // Single, so all requesters share one reminder instance and any state it holds.
    single {
        AccessibilityPermissionsRestartReminderUseCaseImpl(get())
    } bind AccessibilityPermissionsRestartReminderUseCase::class

    single {
        ObserveRestartErrorUseCaseImpl(get())
    } bind ObserveRestartErrorUseCase::class

    single {
        ObserveUsbAccessUseCaseImpl(get())
    } bind ObserveUsbAccessUseCase::class

    // With no `bind`, this can be resolved only by asking for DefaultRenderConfirmationUseCase
    // itself. It is one shared instance.
    single {
        DefaultRenderConfirmationUseCase()
    }

    single {
        ObserveWebServerStartedUseCaseImpl(get())
    } bind ObserveWebServerStartedUseCase::class

    // The three open-action use cases below are factories, so each requester gets its own unshared
    // instance.
    factory {
        OpenChatBotUseCaseImpl(get())
    } bind OpenChatBotUseCase::class

    factory {
        OpenExploreUseCaseImpl(get())
    } bind OpenExploreUseCase::class

    factory {
        OpenHelpUseCaseImpl(get())
    } bind OpenHelpUseCase::class

    // From here through the notification use cases the definitions are singles, so each interface
    // resolves to one shared instance for the whole Koin application.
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

    // The explicit type argument registers this factory under DuckUseCase, its own class. No
    // interface binding exists, so consumers must ask for that type.
    factory<DuckUseCase> {
        DuckUseCase(get())
    }

    factory {
        ApplicationUpdatedUseCaseImpl(get())
    } bind ApplicationUpdatedUseCase::class

    // The implementation class name is used as it is spelled. Consumers resolve it through
    // ApplicationUpdateAvailableUseCase, the type named in `bind`.
    factory {
        ApplicationUpdateAvaliableUseCaseImpl(get())
    } bind ApplicationUpdateAvailableUseCase::class

    factory {
        FirmwareUpdatedUseCaseImpl(get())
    } bind FirmwareUpdatedUseCase::class

    // The repository is a single, so every consumer of UsageRecommendationRepo reads and writes
    // through the same instance.
    single {
        UsageRecommendationRepoImpl(get())
    } bind UsageRecommendationRepo::class

    single {
        UsageRecommendationUseCaseImpl(get())
    } bind UsageRecommendationUseCase::class

    // The scope is fetched once, when this single is first created, so the manager keeps that one
    // scope for as long as the Koin application lives. The `bind` makes requests for
    // BaseAvatarStateManager return this solo implementation.
    single {
        SoloAvatarStateManager(get(named("viewModelScope")))
    } bind BaseAvatarStateManager::class

    factory {
        ObserveRCUConnectionCheckUseCaseImpl(get())
    } bind ObserveRCUConnectionCheckUseCase::class

    single {
        ObserveMacOsStartupItemNotificationUseCaseImpl(get())
    } bind ObserveMacOsStartupItemNotificationUseCase::class

    // This factory carries the "soloAvatarViewModel" qualifier. Each resolution builds a new
    // AvatarViewModel with its own state. The avatar state manager it may draw on is the single
    // shared instance defined above.
    factory<AvatarViewModel>(qualifier = named("soloAvatarViewModel")) {
        AvatarViewModel(get())
    } bind AvatarViewModel::class

    // The factories StatusViewModelImpl, WidgetViewModel, ToolbarViewModelImpl and FTUEViewModel
    // give each UI component that injects them separate state. The two that have no `bind` resolve
    // only by their concrete class.
    factory {
        StatusViewModelImpl(get())
    } bind StatusViewModel::class

    factory {
        WidgetViewModel(get())
    }

    factory {
        ToolbarViewModelImpl(get())
    } bind ToolbarViewModel::class

    factory {
        FTUEViewModel(get())
    }

    // This view model is a single, so every component that resolves AnnotationsViewModel sees the
    // same annotation state. That holds even though the overlay screens below are built fresh on
    // each request.
    single {
        AnnotationsViewModelImpl(get())
    } bind AnnotationsViewModel::class

    // DiceViewModel is a single that gets its own coroutine scope from the factory above. That
    // scope is fetched once, at first resolution, and stays with this one shared instance.
    single {
        DiceViewModel(get(named("viewModelScope")))
    }

    // Each injection builds a new AnnotationsOverlayScreen. Two requesters therefore receive two
    // separate screen objects.
    factory {
        AnnotationsOverlayScreen(get())
    }

    // Like the annotations view model, spotlight state is held in one shared SpotlightViewModel
    // instance.
    single {
        SpotlightViewModelImpl(get())
    } bind SpotlightViewModel::class

    // CaptureProcessor and SpotlightOverlayScreen are factories, so a new instance is made each
    // time one is requested.
    factory {
        CaptureProcessor(get())
    }

    factory {
        SpotlightOverlayScreen(get())
    }

    // Recommendation and sticky-notification view models are per-request factories. They are
    // resolved by concrete class only.
    factory {
        RecommendationViewModel(get())
    }

    factory {
        StickyNotificationViewModel(get())
    }

    // `singleOf` resolves every constructor parameter of ExtendedTimersAdapter through `get()`.
    // With `binds`, the single adapter instance answers requests for both ExtendedTimersUseCase
    // and ExtendedTimersUI. Because of that, timer actions made through one type act on the same
    // object the other type exposes.
    singleOf(::ExtendedTimersAdapter) binds arrayOf(ExtendedTimersUseCase::class, ExtendedTimersUI::class)

    // A single, so all consumers share one timers view model and its state.
    single {
        ExtendedTimersViewModel(get())
    }

    // One CurrentScreenState instance is created and shared. Every holder reads and changes the
    // same screen state.
    single<CurrentScreenState> {
        CurrentScreenState()
    } bind CurrentScreenState::class

    // Each `factoryOf` line below builds a new implementation per request, filling every
    // constructor parameter through `get()`. The `bind` then exposes it under its use-case
    // interface.
    factoryOf(::ShowAnnotationsUseCaseImpl) bind ShowAnnotationsUseCase::class

    factoryOf(::HideAnnotationsUseCaseImpl) bind HideAnnotationsUseCase::class

    factoryOf(::UndoAnnotationsUseCaseImpl) bind UndoAnnotationsUseCase::class

    factoryOf(::RedoAnnotationsUseCaseImpl) bind RedoAnnotationsUseCase::class

    factoryOf(::ClearAnnotationsUseCaseImpl) bind ClearAnnotationsUseCase::class

    factoryOf(::ChangeAnnotationsPenColorUseCaseImpl) bind ChangeAnnotationsPenColorUseCase::class

    factoryOf(::ChangeAnnotationsToolUseCaseImpl) bind ChangeAnnotationsToolUseCase::class

    // Spotlight and dice use cases follow the same per-request pattern. Any lasting state must
    // live in the singles they depend on, since the use-case objects themselves are not shared.
    factoryOf(::ShowSpotlightUseCaseImpl) bind ShowSpotlightUseCase::class

    factoryOf(::HideSpotlightUseCaseImpl) bind HideSpotlightUseCase::class

    factoryOf(::UndoSpotlightUseCaseImpl) bind UndoSpotlightUseCase::class

    factoryOf(::ShowDiceUseCaseImpl) bind ShowDiceUseCase::class

    factoryOf(::HideDiceUseCaseImpl) bind HideDiceUseCase::class

    // A factory, so every requester of ExtendedTimerContainerPaneFactory gets its own instance
    // rather than a shared one.
    factory {
        ExtendedTimerContainerPaneFactory(get())
    }
}
