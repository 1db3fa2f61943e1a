package org.nortador.desktopapp.view.javafx

import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.view.javafx.adapters.ObserveMacOsStartupItemNotificationUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveRCUConnectionCheckUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.UsageRecommendationUseCaseImpl
import org.nortador.sharedui.avatarmanager.SoloAvatarStateManager
import org.nortador.sharedui.viewmodels.AvatarViewModel
import org.nortador.sharedui.viewmodels.AvatarViewModelImpl

val soloAppUiModule = module {
    single {
        UsageRecommendationUseCaseImpl(
            usageRecommendationRepository = get()
        )
    }
    // Resolved by the "viewModelScope" qualifier, so an unqualified binding of the same type will
    // not match and Koin fails at lookup.
    single {
        SoloAvatarStateManager(coroutineScope = get(named("viewModelScope")))
    }
    // Factory, unlike the singles here: each request gets a fresh use case instance.
    factory {
        ObserveRCUConnectionCheckUseCaseImpl(
            rcuConnectionCheckService = get()
        )
    }
    single {
        ObserveMacOsStartupItemNotificationUseCaseImpl()
    }
    // Factory, so each resolution builds a new view model, while the state manager it gets is a
    // single shared by all of them. restartFunction receives a bound reference to execute on the
    // RestartFunction resolved at that moment.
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
            defaultRenderConfirmationUseCase = get(),
            observeTranscriptionRenderUseCase = get(),
            observeTranscriptionModeUseCase = get(),
            screenCaptureUseCase = get(),
            copyScreenCaptureText = get(),
            openScreenCaptureSearch = get(),
        )
    }
}
