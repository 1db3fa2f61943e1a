/*
 * Turns a set of observed event sources into one avatar state. At construction, the init block
 * launches one coroutine per source in the given scope. Most of these coroutines map incoming
 * values to BaseAvatarEvent or SoloAvatarEvent objects and pass them to onAvatarEvent, which
 * forwards each to the avatar state manager. The manager owns that state, and this class exposes
 * it read-only as avatarState. Several sources use separate handler or collector objects that
 * receive this view model, while core render requests, restart errors and local server errors are
 * mapped inline, and the click callbacks feed the same path.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.nortador.core.render.RenderAlert
import org.nortador.core.render.RenderConfirmation
import org.nortador.core.render.RenderEvent
import org.nortador.core.render.RenderRecommendations
import org.nortador.sharedui.avatarmanager.BaseAvatarStateManager
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.NortadorOption
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.utils.capitalize
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdateAvailableUseCase
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.DefaultRenderConfirmationUseCase
import org.nortador.sharedui.viewmodels.usecases.DuckUseCase
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.LocalServerError
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveListeningUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLocalServerErrors
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMacOsStartupItemNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUConnectionCheckUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUEventsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTextToSpeechRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenInstallDriver
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.PlayChimeUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents
import kotlinx.coroutines.flow.StateFlow

/**
 * Constructor parameters declared without val or var, such as the update, firmware, diagnostics
 * and server-error sources and the scope, are only read in init to start coroutines and are not
 * kept as properties. Parameters declared with val stay reachable after construction, and the
 * internal ones are visible to other code in this module.
 */
class AvatarViewModelImpl(
    private val observeUserTranscriptionUseCase: ObserveUserTranscriptionUseCase,
    private val observeRCUEventsUseCase: ObserveRCUEventsUseCase,
    private val observeListeningUseCase: ObserveListeningUseCase,
    private val observeCoreRenderRequestUseCase: ObserveCoreRenderRequestsUseCase,
    private val observeTextToSpeechRequestUseCase: ObserveTextToSpeechRequestUseCase,
    private val observeFeedbackUseCase: ObserveFeedbackUseCase,
    private val observeUserInputErrorEvents: ObserveUserInputErrorEvents,
    private val accessibilityPermissionsRestartReminderUseCase: AccessibilityPermissionsRestartReminderUseCase,
    private val observeRestartErrorUseCase: ObserveRestartErrorUseCase,
    private val observeMacOsStartupItemNotificationUseCase: ObserveMacOsStartupItemNotificationUseCase,
    internal val observeLoginState: ObserveLoginStateUseCase,
    internal val playChimeUseCase: PlayChimeUseCase,
    internal val duckUseCase: DuckUseCase,
    private val openLoginPage: OpenLoginPage,
    internal val openInstallDriver: OpenInstallDriver,
    internal val showChangeRegionUseCase: ChangeRegionUseCase,
    internal val restartAppFunction: () -> Unit,
    private val avatarStateManager: BaseAvatarStateManager,
    internal val defaultRenderConfirmationUseCase: DefaultRenderConfirmationUseCase,
    applicationUpdatedUseCase: ApplicationUpdatedUseCase,
    applicationUpdateAvailableUseCase: ApplicationUpdateAvailableUseCase,
    observeRCUConnectionCheckUseCase: ObserveRCUConnectionCheckUseCase,
    firmwareUpdatedUseCase: FirmwareUpdatedUseCase,
    statusDiagnosticEvents: StatusDiagnosticEvents,
    observeLocalServerErrors: ObserveLocalServerErrors,
    viewModelScope: CoroutineScope,
) : BaseViewModelImpl(viewModelScope),
    AvatarViewModel {

    // Reads the manager's flow on every access rather than caching it, so collectors always see
    // whatever state the manager has last published.
    override val avatarState: StateFlow<AvatarStateData>
        get() = avatarStateManager.avatarStateData

    // Every launch here runs at construction time in viewModelScope, so the collectors live until
    // that scope is cancelled. The order of the launch calls does not set the order in which the
    // collectors start receiving values.
    init {
        // The handler object is passed as the coroutine block itself, so it runs as the body of a
        // new coroutine. It is given the use case, this view model and the diagnostics source.
        viewModelScope.launch(
            block =
                ApplicationUpdatedHandler(
                    applicationUpdatedUseCase,
                    this,
                    statusDiagnosticEvents,
                ),
        )
        viewModelScope.launch(
            block =
                ApplicationUpdateAvailableHandler(
                    applicationUpdateAvailableUseCase,
                    this,
                    statusDiagnosticEvents,
                ),
        )
        viewModelScope.launch(
            block =
                FirmwareUpdatedHandler(
                    firmwareUpdatedUseCase,
                    this,
                    statusDiagnosticEvents,
                ),
        )
        // The same firmware-updated use case also feeds the FirmwareUpdatedHandler above, so two
        // independent coroutines observe it, each with its own handler.
        viewModelScope.launch(
            block =
                FirmwareUpdatedRestartHandler(
                    firmwareUpdatedUseCase,
                    this,
                    statusDiagnosticEvents,
                ),
        )

        // Transcriptions are collected without deduplication, so a repeated identical
        // transcription reaches the collector again.
        viewModelScope.launch {
            val avatarViewModel = this@AvatarViewModelImpl
            observeUserTranscriptionUseCase.userTranscription.collect(UserTranscriptionCollector(avatarViewModel))
        }
        viewModelScope.launch {
            val avatarViewModel = this@AvatarViewModelImpl
            // Consecutive equal values are dropped before collection. For example, the sequence
            // true, true, false reaches IsListeningCollector as true, false.
            observeListeningUseCase.isListening.distinctUntilChanged().collect(IsListeningCollector(avatarViewModel))
        }
        viewModelScope.launch {
            val avatarViewModel = this@AvatarViewModelImpl
            // Both ignored-button events are built once per coroutine and reused for every RCU
            // event. The logged-out variant carries openLoginPage.
            val ignoredButtonPressedLoggedOut = SoloAvatarEvent.IgnoredButtonPressedLoggedOut(openLoginPage)
            val ignoredButtonPressedInvalidSubscription = SoloAvatarEvent.IgnoredButtonPressedInvalidSubscription
            // A consecutive duplicate RCU event, as judged by its equality, is dropped. Two
            // identical presses in a row are therefore handled once.
            observeRCUEventsUseCase.rcuEvents
                .distinctUntilChanged()
                .collect(RcuEventsCollector(avatarViewModel, ignoredButtonPressedLoggedOut, ignoredButtonPressedInvalidSubscription))
        }
        viewModelScope.launch {
            val avatarViewModel = this@AvatarViewModelImpl
            observeTextToSpeechRequestUseCase.textToSpeechRequests.collect(TextToSpeechCollector(avatarViewModel))
        }
        viewModelScope.launch {
            val avatarViewModel = this@AvatarViewModelImpl
            observeFeedbackUseCase.feedbackEvents.collect(FeedbackCollector(avatarViewModel))
        }
        viewModelScope.launch {
            val avatarViewModel = this@AvatarViewModelImpl
            observeUserInputErrorEvents.events.collect(UserInputErrorCollector(avatarViewModel))
        }
        viewModelScope.launch {
            // Each core render request becomes one avatar event. Recommendations, alerts and
            // inappropriate-content confirmations also play the error chime, whereas plain render
            // events and other confirmations do not.
            observeCoreRenderRequestUseCase.coreRenderRequests.collect { render ->
                when (render) {
                    is RenderRecommendations -> {
                        // The view model is held in a named value because, inside the map lambda,
                        // this refers to the launching coroutine's scope. That scope is passed as
                        // the first argument to each SelectRecommendationAction.
                        val viewModel = this@AvatarViewModelImpl
                        viewModel.onAvatarEvent(
                            BaseAvatarEvent.CloudResponseReceived(
                                capitalize(render.title),
                                render.recommendations.map {
                                    // Each recommendation becomes a capitalized DisambiguationItem
                                    // whose action gets the coroutine scope, the view model and
                                    // that recommendation.
                                    val recommendation = it
                                    DisambiguationItem(
                                        capitalize(recommendation.title),
                                        SelectRecommendationAction(this, viewModel, recommendation),
                                    )
                                },
                                render.requestId,
                            ),
                        )
                        // The chime is played only after the event has been handed to the state
                        // manager.
                        playChimeUseCase.playErrorChime()
                    }
                    is RenderAlert -> {
                        // An alert is shown as a cloud error that carries only its capitalized
                        // title and request id, with no options.
                        onAvatarEvent(
                            BaseAvatarEvent.CloudErrorResponseReceived(
                                capitalize(render.title),
                                render.requestId,
                            ),
                        )
                        playChimeUseCase.playErrorChime()
                    }
                    is RenderEvent -> {
                        // Only the title and a named requestId are given, so the recommendation
                        // list parameter keeps its default value.
                        onAvatarEvent(
                            BaseAvatarEvent.CloudResponseReceived(
                                capitalize(render.title),
                                requestId = render.requestId,
                            ),
                        )
                    }
                    is RenderConfirmation -> {
                        // Inappropriate-content confirmations are shown as a notification with confirm/cancel options
                        if (render.title.contains(Strings.INAPPROPRIATE)) {
                            // The check is a plain substring test on the raw title, made before
                            // capitalization. The confirm action receives the coroutine scope, the
                            // render and the view model, while the cancel action receives only the
                            // view model.
                            onAvatarEvent(
                                BaseAvatarEvent.CloudNotificationReceived(
                                    capitalize(render.title),
                                    render.requestId,
                                    options =
                                        listOf(
                                            NortadorOption(
                                                title = render.option.confirmTitle,
                                                action = ConfirmInappropriateAction(this, render, this@AvatarViewModelImpl),
                                            ),
                                            NortadorOption(
                                                title = render.option.cancelTitle,
                                                action = CancelInappropriateAction(this@AvatarViewModelImpl),
                                            ),
                                        ),
                                ),
                            )
                            playChimeUseCase.playErrorChime()
                        } else {
                            // Confirmations whose title does not contain the marker are not shown
                            // through the avatar. They are pushed to the default confirmation use
                            // case instead, and no chime plays.
                            defaultRenderConfirmationUseCase.push(render)
                        }
                    }
                }
            }
        }
        // Unlike the other handlers, this one is also given viewModelScope itself, alongside the
        // use case and this view model.
        viewModelScope.launch(block = RcuConnectionCheckHandler(observeRCUConnectionCheckUseCase, viewModelScope, this))
        // Three reminder events are prebuilt and reused. The show event carries an action that is
        // handed the failed variant, and the hide event has both flags false.
        viewModelScope.launch {
            val avatarViewModel = this@AvatarViewModelImpl
            val accessibilityPermissionsRestartFailed =
                SoloAvatarEvent.AccessibilityPermissionsRestartReminder(isShown = true, isFailed = true)
            val accessibilityPermissionsRestartReminderShow =
                SoloAvatarEvent.AccessibilityPermissionsRestartReminder(
                    isShown = true,
                    isFailed = false,
                    action = AccessibilityPermissionsRestartReminderShowAction(this, avatarViewModel, accessibilityPermissionsRestartFailed),
                )
            val accessibilityPermissionsRestartReminderHide =
                SoloAvatarEvent.AccessibilityPermissionsRestartReminder(isShown = false, isFailed = false)
            accessibilityPermissionsRestartReminderUseCase.notifyUserAccessibilityPermissionsRestartReminder.collect(
                AccessibilityPermissionsRestartReminderCollector(avatarViewModel, accessibilityPermissionsRestartReminderShow, accessibilityPermissionsRestartReminderHide),
            )
        }
        viewModelScope.launch {
            // Only true values raise the restart-error message. A false value does nothing and
            // does not clear a message that is already shown.
            observeRestartErrorUseCase.notifyRestartError.collect {
                if (it) {
                    onAvatarEvent(SoloAvatarEvent.RestartErrorMessage)
                }
            }
        }
        viewModelScope.launch {
            val avatarViewModel = this@AvatarViewModelImpl
            observeMacOsStartupItemNotificationUseCase.isShown.collect(MacOsStartupItemCollector(avatarViewModel))
        }
        viewModelScope.launch {
            // Only WRONG_REGION is acted on here. The error's string form serves as the request
            // id, so each occurrence reuses the same id. The single option opens the change-region
            // flow, and the error chime follows.
            observeLocalServerErrors.errors.collect { error ->
                when (error) {
                    LocalServerError.WRONG_REGION -> {
                        onAvatarEvent(
                            BaseAvatarEvent.CloudErrorResponseReceived(
                                Strings.LOGIN_WRONG_REGION_ERROR_MESSAGE,
                                requestId = error.toString(),
                                options =
                                    listOf(
                                        ErrorNotificationOption(
                                            title = Strings.SELECT_CTA,
                                            action = ShowChangeRegionAction(showChangeRegionUseCase),
                                        ),
                                    ),
                            ),
                        )
                        playChimeUseCase.playErrorChime()
                    }
                }
            }
        }
    }

    // The single funnel for every avatar event, whether it comes from the collectors, the handlers
    // or the UI callbacks. The state manager applies each one.
    override fun onAvatarEvent(event: BaseAvatarEvent) {
        avatarStateManager.onEvent(event)
    }

    // Escape from the disambiguation list is reported as a back-button press rather than as a
    // separate event.
    override fun onDisambiguationEscapeClick() = onAvatarEvent(BaseAvatarEvent.BackButtonPressed)

    // A tap on the ball becomes XioBallPressed, and the manager decides how state changes.
    override fun onXioBallClick() = onAvatarEvent(BaseAvatarEvent.XioBallPressed)

    // The given id is passed unchanged in ClearErrorIdRequestReceived, so it must match the id of
    // the error being closed.
    override fun onErrorCloseClicked(errorId: Long) =
        onAvatarEvent(BaseAvatarEvent.ClearErrorIdRequestReceived(errorId = errorId))
}
