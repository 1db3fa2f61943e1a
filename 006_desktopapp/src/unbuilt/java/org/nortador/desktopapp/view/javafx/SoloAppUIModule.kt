/*
 * Registers a Koin module that wires the JavaFX solo app's UI use-case adapters into dependency
 * injection. `single` bindings are built once and shared by every consumer, while `factory`
 * bindings build a new instance on each lookup. Most constructor arguments are resolved by type
 * through `get()`. The exception is a named coroutine scope bound to the JavaFX thread, which is
 * passed to adapters that act on behalf of the UI.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.javafx.JavaFx
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.desktopapp.view.javafx.adapters.AccessibilityPermissionsRestartReminderUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ApplicationUpdateAvaliableUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ApplicationUpdatedUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.BuzzRemoteUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ChangeRegionUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.FirmwareUpdatedUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.HideAppNotificationUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveAccessibilityPermissionsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveBrowserExtensionConnectivityUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveRestartErrorUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUsbAccessUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveWebServerStartedUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenChatBotUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenExploreUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenHelpUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenScreenSelectionPageImpl
import org.nortador.desktopapp.view.javafx.adapters.QuitAppRequestUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.RequestAttentionNotificationUseCaseImpl
import org.nortador.recommendations.placeholder.Unused as _Unused
import org.nortador.desktopapp.recommendations.UsageRecommendationRepoImpl
import org.nortador.sharedui.viewmodels.usecases.DefaultRenderConfirmationUseCase
import org.nortador.sharedui.viewmodels.usecases.DuckUseCase

const val SOLO_AVATAR_VIEW_MODEL_NAME = "soloAvatarViewModel"

val soloAppUiModule: Module = module {
    // Scope bound to the JavaFX UI thread, injected by name into UI-driven use cases
    factory(named("viewModelScope")) { CoroutineScope(SupervisorJob() + Dispatchers.JavaFx.immediate) }
    // As a factory, each injection point gets its own adapter instance rather than a shared one.
    factory { ObserveBrowserExtensionConnectivityUseCaseImpl(get()) }
    single {
        // This singleton gets a private scope on the Default dispatcher, so its work runs off the
        // UI thread. The SupervisorJob keeps one failed child coroutine from cancelling the
        // others. Nothing in this module cancels that scope.
        ObserveAccessibilityPermissionsUseCaseImpl(
            get(),
            CoroutineScope(SupervisorJob() + Dispatchers.Default)
        )
    }
    single { AccessibilityPermissionsRestartReminderUseCaseImpl() }
    single { ObserveRestartErrorUseCaseImpl() }
    single { ObserveUsbAccessUseCaseImpl() }
    single { DefaultRenderConfirmationUseCase() }
    single { ObserveWebServerStartedUseCaseImpl() }
    // Because the named scope is itself a factory, each new adapter receives a fresh scope.
    // `JavaFx.immediate` runs work without redispatching when the caller is already on the FX
    // thread.
    factory { OpenChatBotUseCaseImpl(get(), get(named("viewModelScope"))) }
    factory { OpenExploreUseCaseImpl(get(), get()) }
    factory { OpenHelpUseCaseImpl(get(), get()) }
    single { BuzzRemoteUseCaseImpl(get(), get()) }
    // As a singleton, this adapter captures one `viewModelScope` instance and keeps it for its
    // whole lifetime.
    single { OpenScreenSelectionPageImpl(get(), get(named("viewModelScope"))) }
    single { QuitAppRequestUseCaseImpl() }
    single { ChangeRegionUseCaseImpl(get(), get(), get()) }
    single { HideAppNotificationUseCaseImpl() }
    single { RequestAttentionNotificationUseCaseImpl() }
    // `DuckUseCase` is implemented inline. Ducking here means interrupting whatever the
    // text-to-speech player is saying.
    factory<DuckUseCase> {
        object : DuckUseCase {
            override suspend fun duck() {
                // The player is looked up on every `duck()` call, not when the object is created.
                get<TextToSpeechPlayer>().interrupt()
            }
        }
    }
    factory { ApplicationUpdatedUseCaseImpl(get()) }
    factory { ApplicationUpdateAvaliableUseCaseImpl(get()) }
    factory { FirmwareUpdatedUseCaseImpl(get(), get(), get()) }
    single {
        // The repository receives the localization context flow rather than the service itself, so
        // it can react to locale changes.
        UsageRecommendationRepoImpl(
            get<LocalizationService>().localizationContextFlow,
            get(),
            get(),
            get(),
            get()
        )
    }
}
