/*
 * Wires the solo desktop app's JavaFX user interface into a Koin module. It registers use-case
 * adapters, view models and UI helpers against their shared-UI interfaces. Koin then builds each
 * view model by resolving its constructor arguments by type. A qualified "viewModelScope" factory
 * gives every consumer its own coroutine scope on the JavaFX thread. `single` entries keep one
 * shared instance for the container's life, while `factory` entries build a new instance on each
 * request.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.javafx.JavaFx
import org.koin.core.module.dsl.factoryOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.recommendations.UsageRecommendationRepo
import org.nortador.desktopapp.recommendations.UsageRecommendationRepoImpl
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.service.RCUService
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.rcu.FirmwareUpdateManager
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.desktopapp.timer.TimerUseCaseImpl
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
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserTranscriptionUseCaseImpl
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
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.annotations.AnnotationsOverlayScreen
import org.nortador.sharedui.avatarmanager.BaseAvatarStateManager
import org.nortador.sharedui.avatarmanager.SoloAvatarStateManager
import org.nortador.sharedui.utils.Debouncer
import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.AnnotationsViewModelImpl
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
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenChatBotUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenExploreUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenHelpUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.RedoAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.SetChatBotAlwaysOnTopUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.TimerUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendationUseCase

/**
 * Qualifier for the avatar view model definition below: callers must resolve `AvatarViewModel`
 * with `named(SOLO_AVATAR_VIEW_MODEL_NAME)`, since that definition is registered only under this
 * name.
 */
const val SOLO_AVATAR_VIEW_MODEL_NAME = "soloAvatarViewModel"

@Suppress("LongMethod")
val soloAppUiModule = module {
    // Because this is a `factory`, each `get(named("viewModelScope"))` builds a separate scope
    // with no parent job shared between consumers. `SupervisorJob` keeps one failed child
    // coroutine from cancelling its siblings. `JavaFx.immediate` runs work at once when already on
    // the FX thread instead of redispatching.
    factory<CoroutineScope>(named("viewModelScope")) {
        CoroutineScope(SupervisorJob() + Dispatchers.JavaFx.immediate)
    }
    // A `single` is built on first request and then shared, so every consumer sees the same
    // transcription observer and whatever state it keeps.
    single { ObserveUserTranscriptionUseCaseImpl(get()) } bind ObserveUserTranscriptionUseCase::class
    factory { ObserveBrowserExtensionConnectivityUseCaseImpl(get())} bind ObserveBrowserExtensionConnectionStateUseCase::class
    // This observer gets its own background scope on `Dispatchers.Default` rather than the FX
    // view-model scope. Being a `single`, that scope is created only once.
    single { ObserveAccessibilityPermissionsUseCaseImpl(get(), CoroutineScope(SupervisorJob() + Dispatchers.Default))} bind ObserveAccessibilityPermissionsUseCase::class
    single { AccessibilityPermissionsRestartReminderUseCaseImpl()} bind AccessibilityPermissionsRestartReminderUseCase::class
    single { ObserveRestartErrorUseCaseImpl()} bind ObserveRestartErrorUseCase::class
    single { ObserveUsbAccessUseCaseImpl()} bind ObserveUsbAccessUseCase::class
    // Registered under its concrete type only, with no `bind`, so it can be resolved only as
    // `DefaultRenderConfirmationUseCase`.
    single { DefaultRenderConfirmationUseCase() }
    single { ObserveWebServerStartedUseCaseImpl()} bind ObserveWebServerStartedUseCase::class

    // Each new instance receives its own fresh FX-thread scope from the factory above.
    factory { OpenChatBotUseCaseImpl(get(), get(named("viewModelScope"))) } bind OpenChatBotUseCase::class
    factory { InitializeChatBotUseCaseImpl(get())} bind InitializeChatBotUseCase::class
    factory { SetChatBotAlwaysOnTopUseCaseImpl(get())} bind SetChatBotAlwaysOnTopUseCase::class
    // The explicit type arguments pin which registrations fill the two parameters, independent of
    // what the constructor's declared types would infer.
    factory { OpenExploreUseCaseImpl(get<StageConfig>(), get<DesktopWrapper>()) }  bind OpenExploreUseCase::class
    factory { OpenHelpUseCaseImpl(get<StageConfig>(), get<DesktopWrapper>()) } bind OpenHelpUseCase::class
    single { BuzzRemoteUseCaseImpl(get<RCUService>(), get<DeviceDataDao>()) } bind BuzzRemoteUseCase::class
    single { QuitAppRequestUseCaseImpl() }  bind QuitAppRequestUseCase::class
    single { ChangeRegionUseCaseImpl(get(), get(), get()) }  bind ChangeRegionUseCase::class
    single { HideAppNotificationUseCaseImpl() } bind HideAppNotificationUseCase::class
    single { RequestAttentionNotificationUseCaseImpl() }  bind RequestAttentionNotificationUseCase::class
    // The anonymous object calls `get` inside `duck()`, so `TextToSpeechPlayer` is looked up on
    // every call rather than when the use case is created. It therefore resolves to whatever that
    // registration yields at call time.
    factory<DuckUseCase> {
        object : DuckUseCase {
            override suspend fun duck() {
                get<TextToSpeechPlayer>().interrupt()
            }
        }
    }
    factory { TimerUseCaseImpl(get()) }  bind TimerUseCase::class
    factory { ApplicationUpdatedUseCaseImpl(get()) } bind ApplicationUpdatedUseCase::class
    factory { ApplicationUpdateAvaliableUseCaseImpl(get()) } bind ApplicationUpdateAvailableUseCase::class
    factory { FirmwareUpdatedUseCaseImpl(get<FirmwareUpdateService>(), get<FirmwareUpdateManager>(), get<USBProvider>()) } bind FirmwareUpdatedUseCase::class
    // The repository gets the localization context flow itself, taken from `LocalizationService`,
    // not the service. As a `single`, it is built once with the flow obtained at that moment.
    single { UsageRecommendationRepoImpl(get<LocalizationService>().localizationContextFlow, get(), get(), get(), get()) } bind UsageRecommendationRepo::class
    single { UsageRecommendationUseCaseImpl(get()) } bind UsageRecommendationUseCase::class

    // Resolving `BaseAvatarStateManager` yields this one solo manager. Its scope comes from the
    // scope factory but is created only once, because the manager is a `single`.
    single { SoloAvatarStateManager(get(named("viewModelScope"))) } bind BaseAvatarStateManager::class
    factory { ObserveRCUConnectionCheckUseCaseImpl(get()) } bind ObserveRCUConnectionCheckUseCase::class
    single { ObserveMacOsStartupItemNotificationUseCaseImpl() } bind ObserveMacOsStartupItemNotificationUseCase::class
    factory { ObserveChatVisibilityUseCaseImpl(get()) } bind ObserveChatVisibility::class

    // All arguments are positional, but each `get()` resolves by its own parameter type. Two
    // parameters of the same type therefore receive whatever Koin returns for that type,
    // regardless of their order. `RestartFunction` is handed over as a bound reference to
    // `execute`, so the view model receives a callable rather than the service.
    factory<AvatarViewModel>(named(SOLO_AVATAR_VIEW_MODEL_NAME)) {
        AvatarViewModelImpl(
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
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get<RestartFunction>()::execute,
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(named("viewModelScope"))
        )
    } bind AvatarViewModel::class
    // A new status view model, each with its own FX-thread scope, is built on every request.
    factory {
        StatusViewModelImpl(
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
            get(),
            get(),
            get(),
            get(),
            get(named("viewModelScope")),
        )
    } bind StatusViewModel::class
    // Each timer view model pairs the resolved timer dependency with a scope of its own.
    factory {
        TimerViewModel(
            get(),
            get(named("viewModelScope")),
        )
    }
    // The `Debouncer` is constructed inline with 500 rather than resolved from the container.
    // Every widget view model therefore has its own debounce state.
    factory {
        WidgetViewModel(
            get(),
            get(),
            get(),
            get(),
            Debouncer(500),
            get(),
            get(named("viewModelScope")),
        )
    }
    // Like the usage recommendation repository, the toolbar receives the localization context flow
    // directly, read from `LocalizationService` when the view model is built.
    factory {
        ToolbarViewModelImpl(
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
            get(),
            get(),
            get(),
            get(),
            get<LocalizationService>().localizationContextFlow,
            get(named("viewModelScope")),
        )
    } bind ToolbarViewModel::class
    // `scope` is passed by name because the positional arguments stop before the defaulted
    // parameter, and a positional scope would land in the wrong slot.
    factory {
        // the sixth constructor parameter keeps its default value
        FTUEViewModel(
            get(),
            get(),
            get(),
            get(),
            get(),
            scope = get(named("viewModelScope")),
        )
    }
    // One annotations view model is shared by every consumer, including the annotation use cases
    // registered at the end. Show, hide, undo, redo, clear and tool changes therefore act on a
    // single state.
    single { AnnotationsViewModelImpl(get(named("viewModelScope"))) } bind AnnotationsViewModel::class
    // `isWindows()` is evaluated each time an overlay screen is built and passed in as a plain
    // boolean.
    factory { AnnotationsOverlayScreen(get(), HostOS.hostOs.isWindows()) }
    factory { RecommendationViewModel(get(), get(named("viewModelScope"))) }
    // Each sticky notification view model gets its own scope alongside its four resolved
    // dependencies.
    factory { StickyNotificationViewModel(get(), get(), get(), get(), get(named("viewModelScope"))) }

    // The registered instance is the value returned by `startListening()`, not the bare
    // constructor result. Because a `single` is built on first request, listening begins only when
    // something first resolves `CurrentScreenState`.
    single {
        CurrentScreenState(
            get(named("viewModelScope")),
            get(),
        ).startListening()
    } bind CurrentScreenState::class
    // `factoryOf` uses the constructor reference and resolves every parameter by type, producing a
    // new use case per request. The annotation use cases below are built the same way.
    factoryOf(::ShowAnnotationsUseCaseImpl) bind ShowAnnotationsUseCase::class
    factoryOf(::HideAnnotationsUseCaseImpl) bind HideAnnotationsUseCase::class
    factoryOf(::UndoAnnotationsUseCaseImpl) bind UndoAnnotationsUseCase::class
    factoryOf(::RedoAnnotationsUseCaseImpl) bind RedoAnnotationsUseCase::class
    factoryOf(::ClearAnnotationsUseCaseImpl) bind ClearAnnotationsUseCase::class
    factoryOf(::ChangeAnnotationsPenColorUseCaseImpl) bind ChangeAnnotationsPenColorUseCase::class
    factoryOf(::ChangeAnnotationsToolUseCaseImpl) bind ChangeAnnotationsToolUseCase::class
}
