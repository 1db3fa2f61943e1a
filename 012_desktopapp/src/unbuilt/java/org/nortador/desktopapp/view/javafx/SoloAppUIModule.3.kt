/*
 * Builds the desktop UI's shared view models, the annotations overlay screen, the current-screen
 * tracker and the extended-timer pane factory out of a Koin scope. Each function resolves its
 * collaborators with get() and passes them to a constructor. All of them take a CoroutineScope
 * bound under the "viewModelScope" qualifier. The annotations overlay resolves CurrentScreenState,
 * which createCurrentScreenState builds and starts listening.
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
import org.nortador.sharedui.viewmodels.AnnotationsViewModelImpl
import org.nortador.sharedui.viewmodels.ExtendedTimersViewModel
import org.nortador.sharedui.viewmodels.FTUEViewModel
import org.nortador.sharedui.viewmodels.RecommendationViewModel
import org.nortador.sharedui.viewmodels.StickyNotificationViewModel
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.DefaultRenderConfirmationUseCase
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.FtueDao
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import org.nortador.sharedui.viewmodels.usecases.OpenExploreUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenReminderLink
import org.nortador.sharedui.viewmodels.usecases.PlayChimeUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

// Private factory functions that build the view models, screens and helpers resolved from the Koin scope.
private fun Scope.createFtueViewModel(params: ParametersHolder): FTUEViewModel {
    val dao: FtueDao = this.get()
    val events: ObserveUserInputErrorEvents = this.get()
    val loginState: ObserveLoginStateUseCase = this.get()
    val dongleState: ObserveDongleConnectionStateUseCase = this.get()
    val openExplore: OpenExploreUseCase = this.get()
    // The qualifier selects the CoroutineScope registered as "viewModelScope". Resolution fails if
    // no such binding exists in the scope.
    val scope: CoroutineScope = this.get(named("viewModelScope"))
    // Arguments are positional, so the order here decides which parameter each local fills.
    // dongleState comes before loginState, and events comes after both.
    return FTUEViewModel(
        dao,
        dongleState,
        loginState,
        events,
        openExplore,
        scope = scope
    )
}

private fun Scope.createAnnotationsViewModel(params: ParametersHolder): AnnotationsViewModelImpl {
    // The untyped get() calls infer their types from the constructor's parameter types.
    return AnnotationsViewModelImpl(
        get(),
        get(named("viewModelScope"))
    )
}

private fun Scope.createAnnotationsOverlayScreen(params: ParametersHolder): AnnotationsOverlayScreen {
    // The explicit type makes Koin return the CurrentScreenState binding that
    // createCurrentScreenState produces, if that function is the one registered for it.
    val currentScreenState: CurrentScreenState = get()
    return AnnotationsOverlayScreen(
        currentScreenState,
        get(),
        HostOS.hostOs.isWindows()
    )
}

private fun Scope.createRecommendationViewModel(params: ParametersHolder): RecommendationViewModel {
    return RecommendationViewModel(
        get(),
        get(named("viewModelScope"))
    )
}

private fun Scope.createStickyNotificationViewModel(params: ParametersHolder): StickyNotificationViewModel {
    val observeReminder: ObserveReminderUseCase = get()
    val reminderLink: OpenReminderLink = get()
    val playChime: PlayChimeUseCase = get()
    val renderConfirmation: DefaultRenderConfirmationUseCase = get()
    val transcriptionMode: ObserveTranscriptionModeUseCase = get()
    val scope: CoroutineScope = get(named("viewModelScope"))
    val firmwareUpdated: FirmwareUpdatedUseCase = this.get()
    val diagnosticEvents: StatusDiagnosticEvents = this.get()
    // renderConfirmation is passed before playChime, unlike the order in which they are resolved.
    // Keep this order in line with the constructor's positional parameters.
    return StickyNotificationViewModel(
        observeReminder,
        reminderLink,
        renderConfirmation,
        playChime,
        transcriptionMode,
        scope,
        firmwareUpdated,
        diagnosticEvents
    )
}

private fun Scope.createExtendedTimersViewModel(params: ParametersHolder): ExtendedTimersViewModel {
    return ExtendedTimersViewModel(
        this.get(),
        this.get(),
        this.get(),
        scope = this.get(named("viewModelScope"))
    )
}

private fun Scope.createCurrentScreenState(params: ParametersHolder): CurrentScreenState {
    return CurrentScreenState(
        scope = get(named("viewModelScope")),
        getApplicationScreen = get()
    ).startListening()
}

private fun Scope.createExtendedTimerContainerPaneFactory(params: ParametersHolder): ExtendedTimerContainerPaneFactory {
    return ExtendedTimerContainerPaneFactory(
        scope = get(named("viewModelScope")),
        localizationContextFlow = get<LocalizationService>().localizationContextFlow
    )
}
