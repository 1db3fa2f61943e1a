package org.nortador.desktopapp.view.javafx

import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.nortador.desktopapp.os.HostOS
import org.nortador.sharedui.annotations.AnnotationsOverlayScreen
import org.nortador.sharedui.search.CaptureProcessor
import org.nortador.sharedui.search.SpotlightOverlayScreen
import org.nortador.sharedui.viewmodels.AnnotationsViewModelImpl
import org.nortador.sharedui.viewmodels.DiceViewModel
import org.nortador.sharedui.viewmodels.FTUEViewModel
import org.nortador.sharedui.viewmodels.RecommendationViewModel
import org.nortador.sharedui.viewmodels.SpotlightViewModelImpl
import org.nortador.sharedui.viewmodels.StickyNotificationViewModel

// View models and overlay screens of the solo app, all view models running on the shared "viewModelScope".
val soloAppUiModule = module {

    // factory builds a new FTUEViewModel on each request; all copies still share the one
    // "viewModelScope".
    factory {
        FTUEViewModel(
            ftueDao = get(),
            eventBus = get(),
            observeLoginStateUseCase = get(),
            observeDongleConnectionStateUseCase = get(),
            openExploreUseCase = get(),
            viewModelScope = get(named("viewModelScope"))
        )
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
    factory {
        SpotlightOverlayScreen(
            overlayState = get(),
            events = get(),
            screenCapture = get(),
            screenCaptureUseCase = get(),
            captureProcessor = get(),
            isWindows = HostOS.hostOs.isWindows()
        )
    }

    factory<RecommendationViewModel> {
        RecommendationViewModel(
            recommendationUseCase = get(),
            viewModelScope = get(named("viewModelScope"))
        )
    }

    factory<StickyNotificationViewModel> {
        StickyNotificationViewModel(
            observeReminderUIModelUseCase = get(),
            openReminderLink = get(),
            playChimeUseCase = get(),
            defaultRenderConfirmationUseCase = get(),
            observeTranscriptionModeUseCase = get(),
            screenCaptureUseCase = get(),
            openScreenCaptureSettings = get(),
            viewModelScope = get(named("viewModelScope")),
            firmwareUpdatedUseCase = get(),
            observeHideAnyStickyNotification = get(),
            statusDiagnosticEvents = get(),
            notifyHidInterfaceErrorUseCase = get(),
            dongleConnectionStateUseCase = get()
        )
    }

}
