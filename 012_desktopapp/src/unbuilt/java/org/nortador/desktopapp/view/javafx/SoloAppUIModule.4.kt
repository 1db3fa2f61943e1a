/*
 * Wires the solo desktop app's view layer into Koin by registering use-case implementations from
 * the adapters package against their sharedui interfaces, then building view models and screens
 * from them. Definitions marked single yield one shared instance per Koin context, created on
 * first request, while factory definitions build a new object on every lookup, so that choice
 * decides which state is shared. Each get() runs when an instance is built, not when the module is
 * declared, so a definition may depend on one declared further down. Data sources, repositories,
 * the app scope and the dispatcher provider are not declared here and must come from other modules
 * loaded into the same context.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.koin.core.module.dsl.factoryOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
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
import org.nortador.desktopapp.view.javafx.adapters.InitializeChatBotUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveAccessibilityPermissionsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveBrowserExtensionConnectivityUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveChatVisibilityUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveMacOsStartupItemNotificationUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveRCUConnectionCheckUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveRestartErrorUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUsbAccessUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveWebServerStartedUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenChatBotUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenExploreUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenHelpUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.QuitAppRequestUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.RedoAnnotationsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.RequestAttentionNotificationUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.SetChatBotAlwaysOnTopUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ShowAnnotationsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.UndoAnnotationsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.UsageRecommendationUseCaseImpl
import org.nortador.sharedui.annotations.AnnotationsOverlayScreen
import org.nortador.sharedui.avatarmanager.BaseAvatarStateManager
import org.nortador.sharedui.avatarmanager.SoloAvatarStateManager
import org.nortador.sharedui.fxviews.widget.ExtendedTimerContainerPaneFactory
import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.AnnotationsViewModelImpl
import org.nortador.sharedui.viewmodels.AvatarViewModel
import org.nortador.sharedui.viewmodels.ExtendedTimersViewModel
import org.nortador.sharedui.viewmodels.FTUEViewModel
import org.nortador.sharedui.viewmodels.RecommendationViewModel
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
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.HideAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.InitializeChatBotUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveChatVisibility
import org.nortador.sharedui.viewmodels.usecases.ObserveMacOsStartupItemNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUConnectionCheckUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUsbAccessUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenChatBotUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenExploreUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenHelpUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.RedoAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.SetChatBotAlwaysOnTopUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendationUseCase

/**
 * Every get() below must find a matching definition in the started Koin context, or the lookup
 * throws when that instance is first built.
 */
val soloAppUiModule = module {
    // As a factory, each lookup of this qualifier builds a fresh scope with its own Job, so
    // holders never share cancellation. A plain Job means one failing child coroutine cancels that
    // whole scope. Nothing here cancels the Job, so whoever receives the scope owns its lifetime.
    factory(named("viewModelScope")) {
        CoroutineScope(Dispatchers.Main + Job())
    }

    // Built anew per lookup, and each collaborator is resolved by its declared parameter type.
    factory {
        ObserveBrowserExtensionConnectivityUseCaseImpl(
            browserConnectivityRepo = get(),
            browser = get(),
            dispatcherProvider = get(),
        )
    } bind ObserveBrowserExtensionConnectionStateUseCase::class

    // Single so every consumer, including the restart reminder below, observes the same permission
    // state.
    single {
        ObserveAccessibilityPermissionsUseCaseImpl(
            get()
        )
    } bind ObserveAccessibilityPermissionsUseCase::class

    // Reads accessibilityPermissionsState from the shared singleton observer once, when the
    // reminder is first built, so both use cases work from the same state object.
    single {
        AccessibilityPermissionsRestartReminderUseCaseImpl(
            appScope = get(),
            accessibilityState = get<ObserveAccessibilityPermissionsUseCase>().accessibilityPermissionsState,
            dateHelper = get(),
            appLifecyleObserver = get(),
        )
    } bind AccessibilityPermissionsRestartReminderUseCase::class

    // The tag is the class's simple name; the elvis fallback is taken only when simpleName is
    // null, which Kotlin allows for anonymous or local classes.
    single {
        ObserveRestartErrorUseCaseImpl(
            tag = ObserveRestartErrorUseCaseImpl::class.simpleName ?: ""
        )
    } bind ObserveRestartErrorUseCase::class

    // Same tag pattern as above, plus the USB access request use case resolved from the container.
    single {
        ObserveUsbAccessUseCaseImpl(
            usbAccessRequestUseCase = get(),
            tag = ObserveUsbAccessUseCaseImpl::class.simpleName ?: ""
        )
    } bind ObserveUsbAccessUseCase::class

    // Registered without bind, so it can only be looked up by its concrete class.
    single {
        DefaultRenderConfirmationUseCase()
    }

    // Single, so the web server startup observer is built once per context and keeps the app scope
    // and lifecycle observer it received.
    single {
        ObserveWebServerStartedUseCaseImpl(
            observeWebServerError = get(),
            appScope = get(),
            dispatchersProvider = get(),
            appLifecycleObserver = get(),
        )
    } bind ObserveWebServerStartedUseCase::class

    // Arguments are positional and each is resolved by the type of its parameter, so their order
    // only matters if two parameters share a type.
    factory {
        OpenChatBotUseCaseImpl(
            get(),
            get(),
            get(),
        )
    } bind OpenChatBotUseCase::class
    // Built fresh on each lookup, so every toolbar view model gets its own instance.
    factory {
        InitializeChatBotUseCaseImpl(
            get(),
            get(),
            get(),
        )
    } bind InitializeChatBotUseCase::class

    // A new instance per lookup wrapping one resolved dependency.
    factory {
        SetChatBotAlwaysOnTopUseCaseImpl(get())
    } bind SetChatBotAlwaysOnTopUseCase::class

    // Host services are passed as a lambda, so get() runs each time the use case invokes it rather
    // than when the use case is built; their definition only needs to be resolvable by then.
    factory {
        OpenExploreUseCaseImpl(getHostServices = { get() },)
    } bind OpenExploreUseCase::class

    // Same deferred host services lookup as the explore use case.
    factory {
        OpenHelpUseCaseImpl(getHostServices = { get() },)
    } bind OpenHelpUseCase::class

    // Single, so every caller shares one instance and the three collaborators it captured.
    single {
        BuzzRemoteUseCaseImpl(
            buzzRemoteRepository = get(),
            accessibilityPermissionProvider = get(),
            chatBotClient = get()
        )
    } bind BuzzRemoteUseCase::class

    // Takes no dependencies; one shared instance per context.
    single {
        QuitAppRequestUseCaseImpl()
    } bind QuitAppRequestUseCase::class

    // Single, resolved once with the configuration data source and permission provider.
    single {
        ChangeRegionUseCaseImpl(
            configurationInfoDataSource = get(),
            accessibilityPermissionProvider = get(),
        )
    } bind ChangeRegionUseCase::class

    // Both notification use cases are singles, so every sticky notification view model built below
    // receives the same pair.
    single {
        HideAppNotificationUseCaseImpl(get())
    } bind HideAppNotificationUseCase::class

    single {
        RequestAttentionNotificationUseCaseImpl(get())
    } bind RequestAttentionNotificationUseCase::class

    // No bind, so the avatar view model's duckUseCase argument finds it by concrete type, and each
    // avatar view model gets its own copy.
    factory {
        DuckUseCase(
            configurationInfoDataSource = get(),
            motionEventSender = get(),
        )
    }

    // The three update use cases are factories over the same repository, each built anew per
    // lookup.
    factory {
        ApplicationUpdatedUseCaseImpl(
            applicationUpdateStateRepository = get(),
        )
    } bind ApplicationUpdatedUseCase::class

    factory {
        ApplicationUpdateAvaliableUseCaseImpl(
            applicationUpdateStateRepository = get(),
        )
    } bind ApplicationUpdateAvailableUseCase::class

    factory {
        FirmwareUpdatedUseCaseImpl(
            applicationUpdateStateRepository = get(),
        )
    } bind FirmwareUpdatedUseCase::class

    // Single repository, bound to its interface so consumers asking for UsageRecommendationRepo
    // share this one instance.
    single {
        UsageRecommendationRepoImpl(
            dataSource = get(),
            platformDataSource = get(),
            accessibilityPermissionProvider = get(),
        )
    } bind UsageRecommendationRepo::class

    // Single, so every recommendation view model shares this use case.
    single {
        UsageRecommendationUseCaseImpl(
            recommendationRepo = get(),
        )
    } bind UsageRecommendationUseCase::class

    // Bound to BaseAvatarStateManager so code asking for the base type still receives this one
    // shared manager.
    single {
        SoloAvatarStateManager()
    } bind BaseAvatarStateManager::class

    // A factory, yet when recommendationRepo is requested as UsageRecommendationRepo every
    // instance shares the single repository above.
    factory {
        ObserveRCUConnectionCheckUseCaseImpl(
            recommendationRepo = get(),
            configInfoDataSource = get(),
            accessibilityPermissionProvider = get(),
        )
    } bind ObserveRCUConnectionCheckUseCase::class

    // Single, bound to the app scope it receives when first requested.
    single {
        ObserveMacOsStartupItemNotificationUseCaseImpl(
            macOsStartupItemRepo = get(),
            appScope = get(),
        )
    } bind ObserveMacOsStartupItemNotificationUseCase::class

    // Bound to ObserveChatVisibility, which the toolbar view model's observeChatVisibility
    // argument can resolve; a new instance per lookup.
    factory {
        ObserveChatVisibilityUseCaseImpl(
            chatUIStateDataSource = get(),
        )
    } bind ObserveChatVisibility::class

    // Registered under the soloAvatarViewModel qualifier, so callers ask for it by that name. Each
    // instance gets its own scope from the viewModelScope factory, while the avatar state manager
    // is the shared single above, so several avatar view models drive the same avatar state.
    factory(qualifier = named("soloAvatarViewModel")) {
        AvatarViewModel(
            dispatcherProvider = get(),
            viewModelScope = get(named("viewModelScope")),
            avatarStateManager = get(),
            messageResultRepository = get(),
            duckUseCase = get(),
        )
    } bind AvatarViewModel::class

    // A new status view model per lookup over the shared configuration data source.
    factory {
        StatusViewModelImpl(
            configurationInfoDataSource = get(),
        )
    } bind StatusViewModel::class

    // Takes no dependencies; a new instance per lookup.
    factory { WidgetViewModel() }

    // Resolves seven collaborators; those declared as factories above, such as the chat, explore
    // and help use cases, are built anew for each toolbar view model.
    factory {
        ToolbarViewModelImpl(
            openChatUseCase = get(),
            initializeChatBotUseCase = get(),
            openExploreUseCase = get(),
            openHelpUseCase = get(),
            setChatBotAlwaysOnTopUseCase = get(),
            userConfigurationDataSource = get(),
            observeChatVisibility = get(),
        )
    } bind ToolbarViewModel::class

    // Takes no dependencies; a new instance per lookup.
    factory { FTUEViewModel() }

    // Single, so the annotation use cases it receives, all factories, are built once when this
    // view model is first requested and kept for its lifetime. The explicit type arguments on the
    // first two lookups select those use cases through the interfaces they are bound to.
    single {
        AnnotationsViewModelImpl(
            showAnnotationsUseCase = get<ShowAnnotationsUseCase>(),
            hideAnnotationsUseCase = get<HideAnnotationsUseCase>(),
            chatStateLocalDataSource = get(),
            dispatcherProvider = get(),
            annotationsDataSource = get(),
            undoAnnotationsUseCase = get(),
            redoAnnotationsUseCase = get(),
            clearAnnotationsUseCase = get(),
            changeAnnotationsPenColorUseCase = get(),
            changeAnnotationsToolUseCase = get(),
        )
    } bind AnnotationsViewModel::class
    // Each overlay screen is new, but when annotationsViewModel is requested as
    // AnnotationsViewModel it resolves to the single implementation above, so all overlays share
    // its state.
    factory {
        AnnotationsOverlayScreen(
            dispatcherProvider = get(),
            annotationsDataSource = get(),
            annotationsDisplayScreenViewModel = get(),
            annotationsViewModel = get(),
        )
    }

    // A new view model per lookup over the single usage recommendation use case.
    factory {
        RecommendationViewModel(
            usageRecommendationUseCase = get(),
        )
    }

    // A new view model per lookup, each holding the two single notification use cases.
    factory {
        StickyNotificationViewModel(
            hideAppNotification = get(),
            requestAttentionNotificationUseCase = get(),
        )
    }

    // Single, so every pane factory built below shares this one timers view model.
    single {
        ExtendedTimersViewModel(
            extendedTimersUseCase = get(),
        )
    }

    // Single, so it takes one scope from the viewModelScope factory when first built and keeps it
    // for the life of the Koin context; nothing here cancels that scope.
    single {
        CurrentScreenState(
            scope = get(named("viewModelScope")),
            chatStateLocalDataSource = get(),
            dispatcherProvider = get(),
            chatUIStateDataSource = get(),
            observeTutorialStepUseCase = get()
        )
    } bind CurrentScreenState::class

    // factoryOf resolves every constructor parameter with get(), so adding a parameter to one of
    // these implementations needs no change here as long as its type is registered. Each is a
    // factory, built anew per lookup.
    factoryOf(::ShowAnnotationsUseCaseImpl) bind ShowAnnotationsUseCase::class
    factoryOf(::HideAnnotationsUseCaseImpl) bind HideAnnotationsUseCase::class
    factoryOf(::UndoAnnotationsUseCaseImpl) bind UndoAnnotationsUseCase::class
    factoryOf(::RedoAnnotationsUseCaseImpl) bind RedoAnnotationsUseCase::class
    factoryOf(::ClearAnnotationsUseCaseImpl) bind ClearAnnotationsUseCase::class
    factoryOf(::ChangeAnnotationsPenColorUseCaseImpl) bind ChangeAnnotationsPenColorUseCase::class
    factoryOf(::ChangeAnnotationsToolUseCaseImpl) bind ChangeAnnotationsToolUseCase::class

    // A new pane factory per lookup, each wrapping the one shared ExtendedTimersViewModel.
    factory {
        ExtendedTimerContainerPaneFactory(
            extendedTimersViewModel = get(),
        )
    }
}
