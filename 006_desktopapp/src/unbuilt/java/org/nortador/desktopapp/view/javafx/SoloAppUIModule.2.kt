/*
 * Registers the solo desktop UI's use cases, avatar state manager and avatar view model in a Koin
 * module. Each `get()` is resolved by type when its definition is first instantiated, so every
 * dependency the view model lists must be in the loaded Koin graph by then, or resolution throws.
 * `single` definitions share one instance, while `factory` definitions build a new one per
 * request.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.view.javafx.adapters.ObserveMacOsStartupItemNotificationUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveRCUConnectionCheckUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.UsageRecommendationUseCaseImpl
import org.nortador.sharedui.avatarmanager.BaseAvatarStateManager
import org.nortador.sharedui.avatarmanager.SoloAvatarStateManager
import org.nortador.sharedui.viewmodels.AvatarViewModel
import org.nortador.sharedui.viewmodels.AvatarViewModelImpl

// Koin definitions for the usage recommendation, avatar state, RCU connection check,
// macOS startup item and avatar view model dependencies of the solo app UI.
val soloAppUiModule = module {

    single {
        UsageRecommendationUseCaseImpl(get())
    }

    single {
        // The named qualifier selects the scope registered under "viewModelScope", not an
        // unqualified scope definition.
        SoloAvatarStateManager(get(qualifier = named("viewModelScope")))
    }

    // A factory gives each requester, such as every new AvatarViewModel, its own instance.
    factory {
        ObserveRCUConnectionCheckUseCaseImpl(get())
    }

    single {
        ObserveMacOsStartupItemNotificationUseCaseImpl()
    }

    // Bound to the AvatarViewModel interface, so callers must request that type; each request
    // builds a fresh view model.
    factory<AvatarViewModel> {
        // For restartApplication, the explicit type argument lets Koin find RestartFunction, and
        // `::execute` passes a function reference bound to the instance resolved here.
        AvatarViewModelImpl(
            scope = get(qualifier = named("viewModelScope")),
            observeUserTranscriptionUseCase = get(),
            observeListeningUseCase = get(),
            observeRCUEventsUseCase = get(),
            observeCoreRenderRequestsUseCase = get(),
            observeTextToSpeechRequestUseCase = get(),
            observeFeedbackUseCase = get(),
            observeUserInputErrorEvents = get(),
            playChimeUseCase = get(),
            baseAvatarStateManager = get<BaseAvatarStateManager>(),
            applicationUpdatedUseCase = get(),
            applicationUpdateAvailableUseCase = get(),
            observeRCUConnectionCheckUseCase = get(),
            accessibilityPermissionsRestartReminderUseCase = get(),
            observeRestartErrorUseCase = get(),
            observeMacOsStartupItemNotification = get(),
            observeLoginStateUseCase = get(),
            duckUseCase = get(),
            openLoginPage = get(),
            openInstallDriver = get(),
            firmwareUpdatedUseCase = get(),
            changeRegionUseCase = get(),
            restartApplication = get<RestartFunction>()::execute,
            statusDiagnosticEvents = get(),
            observeLocalServerErrors = get(),
            defaultRenderConfirmationUseCase = get(),
            observeTranscriptionRenderUseCase = get(),
            observeTranscriptionModeUseCase = get(),
            screenCaptureUseCase = get(),
            copyScreenCaptureText = get(),
            openScreenCaptureSearch = get(),
        )
    }
}
