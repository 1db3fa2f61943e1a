/*
 * Builds the desktop UI's view models, overlay screens and helpers. Each is a private extension
 * function on a Koin Scope that resolves its collaborators with get and passes them to one
 * constructor. Every object that takes a coroutine scope gets the one registered under the
 * qualifier "viewModelScope", so all their coroutines share that scope's lifetime.
 * CurrentScreenState, AnnotationsEvents, SpotlightEvents, ScreenCapture and ScreenCaptureUseCase
 * are requested by several factories, so each factory receives whatever instance the scope returns
 * for that type. If a requested type or the qualified scope cannot be resolved, Koin throws when
 * the factory runs, not when it is declared.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.sharedui.annotations.AnnotationsOverlayScreen
import org.nortador.sharedui.fxviews.widget.ExtendedTimerContainerPaneFactory
import org.nortador.sharedui.search.CaptureProcessor
import org.nortador.sharedui.search.ScreenCapture
import org.nortador.sharedui.search.SpotlightOverlayScreen
import org.nortador.sharedui.timers.ExtendedTimersUI
import org.nortador.sharedui.utils.AnnotationsEvents
import org.nortador.sharedui.utils.SpotlightEvents
import org.nortador.sharedui.viewmodels.AnnotationsViewModelImpl
import org.nortador.sharedui.viewmodels.DiceViewModel
import org.nortador.sharedui.viewmodels.ExtendedTimersViewModel
import org.nortador.sharedui.viewmodels.RecommendationViewModel
import org.nortador.sharedui.viewmodels.SpotlightViewModelImpl
import org.nortador.sharedui.viewmodels.StickyNotificationViewModel
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.DefaultRenderConfirmationUseCase
import org.nortador.sharedui.viewmodels.usecases.ExtendedTimersUseCase
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.GetApplicationScreen
import org.nortador.sharedui.viewmodels.usecases.ObserveReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenReminderLink
import org.nortador.sharedui.viewmodels.usecases.OpenScreenCaptureSettings
import org.nortador.sharedui.viewmodels.usecases.PlayChimeUseCase
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendationUseCase

// Factory functions that build view models, overlay screens and
// helper objects from the Koin scope.

private fun Scope.createAnnotationsViewModel(params: ParametersHolder): AnnotationsViewModelImpl =
    AnnotationsViewModelImpl(
        annotationsEvents = get<AnnotationsEvents>(),
        viewModelScope = get<CoroutineScope>(named("viewModelScope")),
    )

/**
 * The dice view model needs only the shared coroutine scope.
 */
private fun Scope.createDiceViewModel(params: ParametersHolder): DiceViewModel =
    DiceViewModel(
        viewModelScope = get<CoroutineScope>(named("viewModelScope")),
    )

/**
 * The overlay reads the current screen state and the annotation events. isWin is evaluated from
 * the host OS once, when the overlay is built, so it stays fixed for that instance.
 */
private fun Scope.createAnnotationsOverlayScreen(params: ParametersHolder): AnnotationsOverlayScreen =
    AnnotationsOverlayScreen(
        screenState = get<CurrentScreenState>(),
        events = get<AnnotationsEvents>(),
        isWin = HostOS.hostOs.isWindows(),
    )

/**
 * Takes SpotlightEvents from the scope, the same type that CaptureProcessor and
 * SpotlightOverlayScreen below also request.
 */
private fun Scope.createSpotlightViewModel(params: ParametersHolder): SpotlightViewModelImpl =
    SpotlightViewModelImpl(
        spotlightEvents = get<SpotlightEvents>(),
        viewModelScope = get<CoroutineScope>(named("viewModelScope")),
    )

/**
 * Combines screen capture, the capture use case and the spotlight events. SpotlightOverlayScreen
 * below asks the scope for a CaptureProcessor, so that overlay can only be built when a
 * CaptureProcessor is resolvable.
 */
private fun Scope.createCaptureProcessor(params: ParametersHolder): CaptureProcessor =
    CaptureProcessor(
        screenCapture = get<ScreenCapture>(),
        screenCaptureUseCase = get<ScreenCaptureUseCase>(),
        spotlightEvents = get<SpotlightEvents>(),
    )

/**
 * ScreenCapture and ScreenCaptureUseCase are passed in directly and are also dependencies of the
 * CaptureProcessor resolved here. Like the annotations overlay, it fixes isWin at construction.
 */
private fun Scope.createSpotlightOverlayScreen(params: ParametersHolder): SpotlightOverlayScreen =
    SpotlightOverlayScreen(
        screenState = get<CurrentScreenState>(),
        events = get<SpotlightEvents>(),
        screenCapture = get<ScreenCapture>(),
        screenCaptureUseCase = get<ScreenCaptureUseCase>(),
        captureProcessor = get<CaptureProcessor>(),
        isWin = HostOS.hostOs.isWindows(),
    )

/**
 * The recommendation view model pairs the usage recommendation use case with the shared scope.
 */
private fun Scope.createRecommendationViewModel(params: ParametersHolder): RecommendationViewModel =
    RecommendationViewModel(
        uruc = get<UsageRecommendationUseCase>(),
        viewModelScope = get<CoroutineScope>(named("viewModelScope")),
    )

/**
 * Ten dependencies are passed as named arguments, so their order does not matter. Each get call is
 * typed, so assigning a use case to a parameter of another type fails to compile instead of
 * failing at run time.
 */
private fun Scope.createStickyNotificationViewModel(params: ParametersHolder): StickyNotificationViewModel =
    StickyNotificationViewModel(
        oruc = get<ObserveReminderUseCase>(),
        ortl = get<OpenReminderLink>(),
        pcuc = get<PlayChimeUseCase>(),
        drcuc = get<DefaultRenderConfirmationUseCase>(),
        otmuc = get<ObserveTranscriptionModeUseCase>(),
        scuc = get<ScreenCaptureUseCase>(),
        osc = get<OpenScreenCaptureSettings>(),
        scope = get<CoroutineScope>(named("viewModelScope")),
        fuuc = get<FirmwareUpdatedUseCase>(),
        statusDiagnosticEvents = get<StatusDiagnosticEvents>(),
    )

/**
 * The timers view model gets the pane factory defined at the end of this file, the timers UI, and
 * the shared CurrentScreenState.
 */
private fun Scope.createExtendedTimersViewModel(params: ParametersHolder): ExtendedTimersViewModel =
    ExtendedTimersViewModel(
        etuc = get<ExtendedTimersUseCase>(),
        etpf = get<ExtendedTimerContainerPaneFactory>(),
        screenState = get<CurrentScreenState>(),
        scope = get<CoroutineScope>(named("viewModelScope")),
        ui = get<ExtendedTimersUI>(),
    )

/**
 * startListening runs before anything is returned, so the caller gets an object that has already
 * begun listening. The factory returns startListening's result, not the bare constructed object.
 */
private fun Scope.createCurrentScreenState(params: ParametersHolder): CurrentScreenState =
    CurrentScreenState(
        viewModelScope = get<CoroutineScope>(named("viewModelScope")),
        goruc = get<GetApplicationScreen>(),
    ).startListening()

/**
 * Only the localizationContextFlow property is passed, read from LocalizationService at
 * construction time. The pane factory never holds the service itself.
 */
private fun Scope.createExtendedTimerContainerPaneFactory(params: ParametersHolder): ExtendedTimerContainerPaneFactory =
    ExtendedTimerContainerPaneFactory(
        coroutineScope = get<CoroutineScope>(named("viewModelScope")),
        localizationContextFlow = get<LocalizationService>().localizationContextFlow,
    )
