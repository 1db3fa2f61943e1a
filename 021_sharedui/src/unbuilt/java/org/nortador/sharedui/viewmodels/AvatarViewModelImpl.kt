/*
 * Turns many independent use-case streams into avatar events and sends each one to a single
 * BaseAvatarStateManager, whose avatarStateData it exposes as the avatar state. Each stream is
 * collected in its own coroutine, launched on viewModelScope while the object is being built, so
 * collection starts at construction and stops only when that scope is cancelled. UI click handlers
 * go through the same onAvatarEvent as the stream-driven events, so the state manager receives
 * every event by one path. Boolean streams become events that carry the flag, and some true values
 * also notify statusDiagnosticEvents.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.nortador.sharedui.avatarmanager.BaseAvatarStateManager
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdateAvailableUseCase
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.DefaultRenderConfirmationUseCase
import org.nortador.sharedui.viewmodels.usecases.DuckUseCase
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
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
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenInstallDriver
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.PlayChimeUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

/**
 * Parameters declared without val or var are read only by the init coroutines and are not kept as
 * properties, while restartAppFunction is kept privately because the accessibility-restart prompt
 * calls it later.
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
    private val restartAppFunction: () -> Unit,
    private val avatarStateManager: BaseAvatarStateManager,
    internal val defaultRenderConfirmationUseCase: DefaultRenderConfirmationUseCase,
    applicationUpdatedUseCase: ApplicationUpdatedUseCase,
    applicationUpdateAvailableUseCase: ApplicationUpdateAvailableUseCase,
    observeRCUConnectionCheckUseCase: ObserveRCUConnectionCheckUseCase,
    firmwareUpdatedUseCase: FirmwareUpdatedUseCase,
    statusDiagnosticEvents: StatusDiagnosticEvents,
    observeLocalServerErrors: ObserveLocalServerErrors,
    observeTranscriptionModeUseCase: ObserveTranscriptionModeUseCase,
    viewModelScope: CoroutineScope,
) : BaseViewModelImpl(viewModelScope), AvatarViewModel {

    // Every stream gets its own launch because collect suspends until its flow completes, so a
    // single coroutine would never reach the next collector after the first one.
    init {
        // A true value sends ApplicationUpdated(true) before the diagnostic call, so the state
        // manager sees the change first, while a false value only sends ApplicationUpdated(false).
        viewModelScope.launch {
            applicationUpdatedUseCase.applicationUpdated.collect { applicationUpdate ->
                if (applicationUpdate) {
                    onAvatarEvent(SoloAvatarEvent.ApplicationUpdated(true))
                    statusDiagnosticEvents.applicationHasBeenUpdated()
                } else {
                    onAvatarEvent(SoloAvatarEvent.ApplicationUpdated(false))
                }
            }
        }
        viewModelScope.launch {
            applicationUpdateAvailableUseCase.applicationUpdateAvailable.collect { applicationUpdate ->
                if (applicationUpdate) {
                    onAvatarEvent(SoloAvatarEvent.ApplicationUpdateAvailable(true))
                    statusDiagnosticEvents.applicationUpdateAvailable()
                } else {
                    onAvatarEvent(SoloAvatarEvent.ApplicationUpdateAvailable(false))
                }
            }
        }

        // Unlike the two update-available streams, a firmware-updated value triggers no diagnostic
        // call in either branch.
        viewModelScope.launch {
            firmwareUpdatedUseCase.firmwareUpdated.collect { firmwareUpdate ->
                if (firmwareUpdate) {
                    onAvatarEvent(SoloAvatarEvent.FirmwareUpdated(true))
                } else {
                    onAvatarEvent(SoloAvatarEvent.FirmwareUpdated(false))
                }
            }
        }

        viewModelScope.launch {
            firmwareUpdatedUseCase.firmwareUpdateAvailable.collect { firmwareUpdate ->
                if (firmwareUpdate) {
                    onAvatarEvent(SoloAvatarEvent.FirmwareUpdateAvailable(true))
                    statusDiagnosticEvents.firmwareUpdateAvailable()
                } else {
                    onAvatarEvent(SoloAvatarEvent.FirmwareUpdateAvailable(false))
                }
            }
        }

        // A null transcription is skipped with return@collect, which drops only that value and
        // keeps the collection running for later ones.
        viewModelScope.launch {
            observeUserTranscriptionUseCase.userTranscription.collect { transcription ->
                if (transcription == null) return@collect
                onAvatarEvent(SoloAvatarEvent.UserTranscriptionReceived(transcription))
            }
        }

        // Consecutive equal listening values are collapsed, so the emissions true, true, false
        // produce only two ListeningStateChanged events, for true and then for false.
        viewModelScope.launch {
            observeListeningUseCase.isListening().distinctUntilChanged().collect { listening ->
                onAvatarEvent(SoloAvatarEvent.ListeningStateChanged(listening))
            }
        }

        // Both ignored-press events are built once and reused for every matching press, and the
        // logged-out event carries openLoginPage so that the state manager has the login action
        // with it.
        viewModelScope.launch {
            val ignoredButtonPressedLoggedOut =
                SoloAvatarEvent.IgnoredButtonPressedLoggedOut(openLoginPage)
            val ignoredButtonPressedInvalidSubscription =
                SoloAvatarEvent.IgnoredButtonPressedInvalidSubscription

            // Every RCU event is handled, so repeated presses in the same state each reach the
            // state manager.
            observeRCUEventsUseCase.rcuEvents.collect { event ->
                when (event) {
                    RCUEvent.BUTTON_PRESSED_LOGGED_OUT -> onAvatarEvent(
                        ignoredButtonPressedLoggedOut,
                    )

                    RCUEvent.BUTTON_PRESSED_INVALID_SUBSCRIPTION -> onAvatarEvent(
                        ignoredButtonPressedInvalidSubscription,
                    )

                    // Presses and releases while offline or with no paired device reach no branch
                    // that acts, so they never produce an avatar event.
                    RCUEvent.BUTTON_PRESSED_OFFLINE,
                    RCUEvent.BUTTON_RELEASED_OFFLINE,
                    -> {
                        // Ignored
                    }

                    RCUEvent.BUTTON_PRESSED_NO_PAIRED_DEVICE,
                    RCUEvent.BUTTON_RELEASED_NO_PAIRED_DEVICE,
                    -> {
                        // Ignored
                    }
                }
            }
        }

        viewModelScope.launch {
            observeTextToSpeechRequestUseCase.textToSpeechRequests.collect { ttsRequest ->
                onAvatarEvent(SoloAvatarEvent.TextToSpeechRequestReceived(ttsRequest))
            }
        }

        viewModelScope.launch {
            observeFeedbackUseCase.feedbackEvents.collect { feedback ->
                onAvatarEvent(SoloAvatarEvent.FeedbackReceived(feedback))
            }
        }

        viewModelScope.launch {
            observeUserInputErrorEvents.events.collect { userInputErrorEvent ->
                onAvatarEvent(SoloAvatarEvent.UserInputErrorEventReceived(userInputErrorEvent))
            }
        }

        // The callback passed with each render request calls launch on the scope of this collector
        // coroutine, so the completion report for that request's requestId runs as a child of the
        // collector and is cancelled along with it.
        viewModelScope.launch {
            observeCoreRenderRequestUseCase.coreRenderRequests.collect { coreRenderRequest ->
                onAvatarEvent(
                    SoloAvatarEvent.CoreCardRenderRequestReceived(
                        coreRenderRequest,
                        null,
                    ) {
                        launch { defaultRenderConfirmationUseCase.onRenderComplete(coreRenderRequest.requestId) }
                    },
                )
            }
        }
        // The emitted value is not read, so every connection-check request produces a new
        // ConnectionCheckRequested event, even when two requests in a row are identical.
        viewModelScope.launch {
            observeRCUConnectionCheckUseCase.connectionCheckRequests.collect {
                onAvatarEvent(
                    SoloAvatarEvent.ConnectionCheckRequested(),
                )
            }
        }

        // Three reminder variants are built in advance: the prompt, the same prompt flagged as an
        // error, and a recovery state with the prompt hidden.
        viewModelScope.launch {
            val reminderEventOnRestartError =
                SoloAvatarEvent.AccessibilityPermissionsRestartReminder(prompt = true, error = true)
            // The confirmation callback wraps restartAppFunction in runCatching, so an exception
            // thrown by the restart is not propagated and instead re-shows the prompt with error =
            // true.
            val reminderEventShowPrompt = SoloAvatarEvent.AccessibilityPermissionsRestartReminder(
                prompt = true,
                error = false,
                onRestartConfirmation = {
                    runCatching { restartAppFunction() }
                        .onFailure { onAvatarEvent(reminderEventOnRestartError) }
                },
            )
            val reminderEventOnRecovery =
                SoloAvatarEvent.AccessibilityPermissionsRestartReminder(prompt = false, error = false)

            accessibilityPermissionsRestartReminderUseCase
                .notifyUserAccessibilityPermissionsRestartReminder
                .collect { avatarEvent ->
                    when (avatarEvent) {
                        // ShowRestartPrompt and Recovery are the two branches, and each one sends
                        // its prebuilt event, so the same instance is sent again on each repeat.
                        AccessibilityPermissionsRestartReminderUseCase
                            .Event
                            .ShowRestartPrompt,
                        -> onAvatarEvent(reminderEventShowPrompt)

                        AccessibilityPermissionsRestartReminderUseCase
                            .Event
                            .Recovery,
                        -> onAvatarEvent(reminderEventOnRecovery)
                    }
                }
        }

        // The notification's value is ignored, and a new AppRestartError is created for each
        // emission.
        viewModelScope.launch {
            observeRestartErrorUseCase.notifyRestartError.collect {
                onAvatarEvent(SoloAvatarEvent.AppRestartError())
            }
        }

        // Each emission of the visibility flag is forwarded as it arrives, with no de-duplication,
        // unlike the listening stream.
        viewModelScope.launch {
            observeMacOsStartupItemNotificationUseCase.isShown().collect { shown ->
                onAvatarEvent(SoloAvatarEvent.MacOsStartupItemNotificationVisibilityChanged(shown))
            }
        }

        // Only the inner errors collection of each emitted item reaches the state manager.
        viewModelScope.launch {
            observeLocalServerErrors.errors.collect { errors ->
                onAvatarEvent(SoloAvatarEvent.LocalServerErrorsReceived(errors.errors))
            }
        }

        // Because collectLatest cancels the handling of a value that is still pending when the
        // next one arrives, values from the transcription-mode stream that arrive in quick
        // succession may not all be forwarded.
        viewModelScope.launch {
            observeTranscriptionModeUseCase.events.collectLatest { event ->
                onAvatarEvent(BaseAvatarEvent.CloudResponseReceived(event.message))
            }
        }
        // Error events forward the requestId together with the message, while the success events
        // above forward only the message.
        viewModelScope.launch {
            observeTranscriptionModeUseCase.errors.collectLatest { event ->
                onAvatarEvent(
                    BaseAvatarEvent.CloudErrorResponseReceived(
                        event.message,
                        event.requestId,
                    ),
                )
            }
        }
    }

    // The getter reads the state manager's flow on every access, so the view model keeps no avatar
    // state of its own.
    override val avatarState: StateFlow<AvatarStateData>
        get() = avatarStateManager.avatarStateData

    // All events, from the init collectors and from the click handlers, go through this single
    // synchronous call to the state manager.
    override fun onAvatarEvent(event: BaseAvatarEvent) {
        avatarStateManager.onEvent(event)
    }

    // Leaving a disambiguation is treated as a back-button press, so the state manager handles
    // both the same way.
    override fun onDisambiguationEscapeClick() {
        onAvatarEvent(BaseAvatarEvent.BackButtonPressed)
    }

    override fun onXioBallClick() {
        onAvatarEvent(BaseAvatarEvent.XioBallPressed)
    }

    // The errorId is passed on unchanged, so that only the error with that id is asked to be
    // cleared.
    override fun onErrorCloseClicked(errorId: Long) {
        onAvatarEvent(BaseAvatarEvent.ClearErrorIdRequestReceived(errorId))
    }
}
