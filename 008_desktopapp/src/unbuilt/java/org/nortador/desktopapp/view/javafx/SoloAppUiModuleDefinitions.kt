/*
 * Declares a Koin module that wires the desktop app's JavaFX UI layer: use case implementations
 * from the adapters package and shared view models, most bound to an interface so consumers
 * resolve them by abstraction. Constructor arguments are filled by get() only when an instance is
 * requested, so collaborators such as library, rcuStorage, appMode or useWebViewMode must come
 * from other modules loaded into the same container, or resolution throws. A qualified factory
 * named viewModelScope hands out a fresh CoroutineScope backed by a SupervisorJob on each lookup.
 * Entries declared with single are shared across the container, while factory entries are rebuilt
 * on every request.
 */
@file:JvmName("SoloAppUIModuleKt")

package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.recommendations.UsageRecommendationRepo
import org.nortador.desktopapp.recommendations.UsageRecommendationRepoImpl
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
import org.nortador.sharedui.avatarmanager.BaseAvatarStateManager
import org.nortador.sharedui.avatarmanager.SoloAvatarStateManager
import org.nortador.sharedui.viewmodels.AvatarViewModel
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
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.InitializeChatBotUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveChatVisibility
import org.nortador.sharedui.viewmodels.usecases.ObserveMacOsStartupItemNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUConnectionCheckUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUsbAccessUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenChatBotUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenExploreUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenHelpUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.SetChatBotAlwaysOnTopUseCase
import org.nortador.sharedui.viewmodels.usecases.TimerUseCase
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendationUseCase

/**
 * Order inside this block carries no meaning: Koin only records definitions here and resolves them
 * at lookup time, so an entry may depend on one declared further down.
 */
val soloAppUiModule = module {
    // region Qualified CoroutineScope
    factory<CoroutineScope>(named("viewModelScope")) { CoroutineScope(SupervisorJob()) }
    // endregion

    // region Use Cases
    factory { ObserveUserTranscriptionUseCaseImpl(library = get(), rcuStorage = get()) } bind ObserveUserTranscriptionUseCase::class
    factory {
        // Because the scope entry is a factory, this use case receives its own CoroutineScope, so
        // two instances never share one. The SupervisorJob keeps a failing child coroutine from
        // cancelling its siblings, and since no dispatcher is set, launches without one run on
        // Dispatchers.Default.
        ObserveBrowserExtensionConnectivityUseCaseImpl(coroutineScope = get(named("viewModelScope")))
    } bind ObserveBrowserExtensionConnectionStateUseCase::class
    // Every lookup of ObserveAccessibilityPermissionsUseCase in one container returns the same
    // instance, created on first request; the other parameterless singles that follow behave the
    // same way.
    single { ObserveAccessibilityPermissionsUseCaseImpl() } bind ObserveAccessibilityPermissionsUseCase::class
    single { AccessibilityPermissionsRestartReminderUseCaseImpl() } bind AccessibilityPermissionsRestartReminderUseCase::class
    single { ObserveRestartErrorUseCaseImpl() } bind ObserveRestartErrorUseCase::class
    single { ObserveUsbAccessUseCaseImpl() } bind ObserveUsbAccessUseCase::class
    // Registered without bind, so it can be resolved only by its concrete class
    // DefaultRenderConfirmationUseCase.
    single { DefaultRenderConfirmationUseCase() }
    single { ObserveWebServerStartedUseCaseImpl() } bind ObserveWebServerStartedUseCase::class
    factory {
        // Built fresh on each request with its own viewModelScope; the other four arguments are
        // resolved by their parameter types from whatever modules provide them.
        OpenChatBotUseCaseImpl(
            coroutineScope = get(named("viewModelScope")),
            useWebViewMode = get(),
            library = get(),
            eventMetadata = get(),
            multiWindowEnv = get(),
        )
    } bind OpenChatBotUseCase::class
    factory {
        // Takes no coroutine scope; all three arguments are resolved again each time a new
        // instance is built.
        InitializeChatBotUseCaseImpl(
            useWebViewMode = get(),
            builtInContext = get(),
            sysContext = get()
        )
    } bind InitializeChatBotUseCase::class
    factory {
        // Each instance gets a new scope, so coroutines it launches are not tied to those of any
        // other use case.
        SetChatBotAlwaysOnTopUseCaseImpl(
            appMode = get(),
            coroutineScope = get(named("viewModelScope")),
            runtimeEnvironment = get(),
            screenStateUpdated = get()
        )
    } bind SetChatBotAlwaysOnTopUseCase::class
    factory {
        // Same shape as the help use case below: a private scope plus an openPageIntent resolved
        // by type.
        OpenExploreUseCaseImpl(
            coroutineScope = get(named("viewModelScope")),
            openPageIntent = get(),
        )
    } bind OpenExploreUseCase::class
    factory {
        OpenHelpUseCaseImpl(
            coroutineScope = get(named("viewModelScope")),
            openPageIntent = get(),
        )
    } bind OpenHelpUseCase::class
    // Although this is a single, it asks for viewModelScope once, at creation, and keeps that one
    // scope for as long as the container lives, shared by every caller of BuzzRemoteUseCase.
    single { BuzzRemoteUseCaseImpl(coroutineScope = get(named("viewModelScope"))) } bind BuzzRemoteUseCase::class
    single { QuitAppRequestUseCaseImpl() } bind QuitAppRequestUseCase::class
    single { ChangeRegionUseCaseImpl() } bind ChangeRegionUseCase::class
    single { HideAppNotificationUseCaseImpl() } bind HideAppNotificationUseCase::class
    single { RequestAttentionNotificationUseCaseImpl() } bind RequestAttentionNotificationUseCase::class
    // Not bound to an interface, so callers must request DuckUseCase itself; rca is resolved by
    // type for each new instance.
    factory { DuckUseCase(rca = get()) }
    factory {
        TimerUseCaseImpl(
            coroutineScope = get(named("viewModelScope"))
        )
    } bind TimerUseCase::class
    factory {
        // landingDeeplinkBuilder must be provided by another module; it is resolved alongside a
        // fresh scope on every request.
        ApplicationUpdatedUseCaseImpl(
            coroutineScope = get(named("viewModelScope")),
            landingDeeplinkBuilder = get(),
        )
    } bind ApplicationUpdatedUseCase::class
    factory {
        ApplicationUpdateAvaliableUseCaseImpl(
            coroutineScope = get(named("viewModelScope"))
        )
    } bind ApplicationUpdateAvailableUseCase::class
    factory {
        // eventMetadata is also requested by the chat bot opener above; whether both receive the
        // same object depends on how its own module declares it.
        FirmwareUpdatedUseCaseImpl(
            coroutineScope = get(named("viewModelScope")),
            eventMetadata = get(),
        )
    } bind FirmwareUpdatedUseCase::class

    single {
        // As a single, this repo captures one viewModelScope and one appMode at first creation and
        // keeps both; later lookups do not re-resolve them.
        UsageRecommendationRepoImpl(
            appMode = get(),
            coroutineScope = get(named("viewModelScope"))
        )
    } bind UsageRecommendationRepo::class

    single {
        // A recommendationRepo parameter of type UsageRecommendationRepo receives the one repo
        // instance created by the single above, so use case and repo share state for the
        // container's lifetime.
        UsageRecommendationUseCaseImpl(
            recommendationRepo = get(),
            coroutineScope = get(named("viewModelScope"))
        )
    } bind UsageRecommendationUseCase::class

    single {
        // apply runs init() exactly once, when the singleton is first created and before Koin
        // hands it to anyone; every later lookup through BaseAvatarStateManager gets that
        // already-initialized instance.
        SoloAvatarStateManager().apply { init() }
    } bind BaseAvatarStateManager::class

    factory {
        // Like the transcription observer, this takes rcuStorage by type, but it also gets its own
        // scope on every request.
        ObserveRCUConnectionCheckUseCaseImpl(
            rcuStorage = get(),
            coroutineScope = get(named("viewModelScope")),
        )
    } bind ObserveRCUConnectionCheckUseCase::class

    single {
        // startEnabledOnLoginFilter is resolved only once, when this single is first created.
        ObserveMacOsStartupItemNotificationUseCaseImpl(
            startEnabledOnLoginFilter = get(),
        )
    } bind ObserveMacOsStartupItemNotificationUseCase::class

    factory {
        // A new instance per request; useWebViewMode is resolved each time.
        ObserveChatVisibilityUseCaseImpl(
            useWebViewMode = get()
        )
    } bind ObserveChatVisibility::class
    // endregion

    // region ViewModels
    factory(named("soloAvatarViewModel")) { AvatarViewModel(avatarStateManager = get()) } bind AvatarViewModel::class
    factory {
        // Each view model built here owns a separate scope, distinct from those of the use cases
        // it may observe.
        StatusViewModelImpl(
            rcaLoadingErrorManager = get(),
            coroutineScope = get(named("viewModelScope")),
            webView = get(),
            appMode = get(),
        )
    } bind StatusViewModel::class
    factory {
        // The TimerViewModel's scope is a different CoroutineScope from the one inside any
        // TimerUseCaseImpl it receives, since each get(named("viewModelScope")) call builds a new
        // one.
        TimerViewModel(
            useCase = get(),
            coroutineScope = get(named("viewModelScope"))
        )
    }
    factory {
        // Registered without bind, so it is looked up by its own class; each request builds a new
        // view model with freshly resolved arguments.
        WidgetViewModel(
            hideAppNotificationUseCase = get(),
            hideInfoModalUseCase = get(),
            managers = get(),
            widgetMode = get(),
        )
    }
    factory {
        // Bound to ToolbarViewModel, so callers that ask for the interface receive this
        // implementation; five arguments are resolved by type on each request.
        ToolbarViewModelImpl(
            appMode = get(),
            widgetMode = get(),
            toolbarMode = get(),
            context = get(),
            sysContext = get(),
        )
    } bind ToolbarViewModel::class
    factory {
        // waveAudioPlayer comes from another module; the scope is new for each FTUEViewModel.
        FTUEViewModel(
            waveAudioPlayer = get(),
            coroutineScope = get(named("viewModelScope")),
        )
    }
    factory {
        // Takes no scope; recommendationRepo resolves by type, so a UsageRecommendationRepo
        // parameter gets the same singleton the usage recommendation use case holds.
        RecommendationViewModel(
            recommendationRepo = get(),
            targetContentProvider = get(),
        )
    }
    factory {
        // Parameterless factory: every request yields a separate instance, and Koin shares nothing
        // between them.
        StickyNotificationViewModel()
    }
    // endregion

    // region Misc
    single { CurrentScreenState() } bind CurrentScreenState::class
    // endregion
}
