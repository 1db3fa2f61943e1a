/*
 * Declares the Koin module that supplies the solo app's JavaFX UI layer with its use-case
 * implementations, each built from services resolved from the same container. Bindings declared
 * with single are built once and shared by every consumer. Bindings declared with factory are
 * rebuilt on every injection. Use cases that launch work on the UI thread get a coroutine scope
 * through the "viewModelScope" qualifier.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.javafx.JavaFx
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.service.RCUService
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.service.rcu.FirmwareUpdateManager
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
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
import org.nortador.desktopapp.view.javafx.adapters.ObserveRestartErrorUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUsbAccessUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveWebServerStartedUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenChatBotUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenExploreUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenHelpUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.QuitAppRequestUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.RequestAttentionNotificationUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.SetChatBotAlwaysOnTopUseCaseImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.DefaultRenderConfirmationUseCase
import org.nortador.sharedui.viewmodels.usecases.DuckUseCase

const val SOLO_AVATAR_VIEW_MODEL_NAME = "soloAvatarViewModel"

val soloAppUiModule = module {
    // Scope bound to the JavaFX thread, used by view-model-side use cases
    factory(named("viewModelScope")) {
        // Because this is a factory, each resolution creates a new scope with its own
        // SupervisorJob, so one failing child coroutine does not cancel its siblings. The
        // immediate dispatcher runs work in place when the caller is already on the FX thread.
        CoroutineScope(SupervisorJob() + Dispatchers.JavaFx.immediate)
    }
    factory {
        // Factory binding, so every injection point receives its own instance.
        ObserveBrowserExtensionConnectivityUseCaseImpl(get())
    }
    single {
        // Being a single, this Default-dispatcher scope is created exactly once and lives as long
        // as the container. Permission observation therefore runs off the UI thread and is shared
        // by all consumers.
        ObserveAccessibilityPermissionsUseCaseImpl(
            get(),
            CoroutineScope(SupervisorJob() + Dispatchers.Default),
        )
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
        // Each chat-bot opener receives a fresh JavaFX-bound scope from the qualified factory
        // above.
        OpenChatBotUseCaseImpl(
            get<ChatHandler>(),
            get(named("viewModelScope")),
        )
    }
    factory {
        InitializeChatBotUseCaseImpl(get<ChatHandler>())
    }
    factory {
        SetChatBotAlwaysOnTopUseCaseImpl(get<ChatHandler>())
    }
    factory {
        OpenExploreUseCaseImpl(get<StageConfig>(), get<DesktopWrapper>())
    }
    factory {
        OpenHelpUseCaseImpl(get<StageConfig>(), get<DesktopWrapper>())
    }
    // Singles like this one return the same instance to every caller once first resolved.
    single { BuzzRemoteUseCaseImpl(get<RCUService>(), get<DeviceDataDao>()) }
    single { QuitAppRequestUseCaseImpl() }
    // The three untyped get() calls are resolved by Koin from the constructor's declared parameter
    // types.
    single { ChangeRegionUseCaseImpl(get(), get(), get()) }
    single { HideAppNotificationUseCaseImpl() }
    single { RequestAttentionNotificationUseCaseImpl() }
    // The TextToSpeechPlayer is looked up inside duck(), so it is resolved on every call rather
    // than when this object is created.
    factory<DuckUseCase> { object : DuckUseCase {
        override suspend fun duck() {
            // Ducking is implemented as interrupting the player's current speech.
            get<TextToSpeechPlayer>().interrupt()
        }
    }}
    factory { ApplicationUpdatedUseCaseImpl(get<UpdateService>()) }
    factory { ApplicationUpdateAvaliableUseCaseImpl(get<UpdateService>()) }
    // Combines the firmware update service, the update manager and the USB provider, all freshly
    // resolved for each new instance.
    factory { FirmwareUpdatedUseCaseImpl(
        get<FirmwareUpdateService>(),
        get<FirmwareUpdateManager>(),
        get<USBProvider>()) }

}
