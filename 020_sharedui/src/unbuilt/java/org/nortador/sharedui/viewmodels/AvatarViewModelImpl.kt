/*
 * Turns many independent use-case streams and UI clicks into avatar events and sends them all to
 * one state manager, which owns the avatar state that the UI reads. Construction launches one
 * coroutine per source on the view-model scope, so collection starts as soon as the object exists
 * and ends when that scope is cancelled. Some use cases are handed onAvatarEvent as a callback and
 * emit their own events. Others are collected here and mapped into events. Every path, including
 * the click handlers, ends in avatarStateManager.onEvent, so the manager is the only place state
 * changes.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.nortador.sharedui.avatarmanager.BaseAvatarStateManager
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.DuckUseCase
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveListeningUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMacOsStartupItemNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUConnectionCheckUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUEventsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTextToSpeechRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenInstallDriver
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.OpenReminderLink
import org.nortador.sharedui.viewmodels.usecases.PlayChimeUseCase

/**
 * The last four constructor parameters are plain parameters, not properties, so they are reachable
 * only during init. restartAppFunction is kept as an internal property because the reminder click
 * handler calls it after construction.
 */
class AvatarViewModelImpl(
    private val observeUserTranscriptionUseCase: ObserveUserTranscriptionUseCase,
    private val observeRCUEventsUseCase: ObserveRCUEventsUseCase,
    private val observeListeningUseCase: ObserveListeningUseCase,
    private val observeCoreRenderRequestUseCase: ObserveCoreRenderRequestsUseCase,
    private val observeTextToSpeechRequestUseCase: ObserveTextToSpeechRequestUseCase,
    private val observeReminderUseCase: ObserveReminderUseCase,
    private val observeFeedbackUseCase: ObserveFeedbackUseCase,
    private val observeUserInputErrorEvents: ObserveUserInputErrorEvents,
    private val accessibilityPermissionsRestartReminderUseCase: AccessibilityPermissionsRestartReminderUseCase,
    private val observeMacOsStartupItemNotificationUseCase: ObserveMacOsStartupItemNotificationUseCase,
    private val observeLoginState: ObserveLoginStateUseCase,
    private val playChimeUseCase: PlayChimeUseCase,
    private val duckUseCase: DuckUseCase,
    private val openLoginPage: OpenLoginPage,
    private val openInstallDriver: OpenInstallDriver,
    private val openReminderLink: OpenReminderLink,
    internal val restartAppFunction: () -> Unit,
    private val avatarStateManager: BaseAvatarStateManager,
    applicationUpdatedUseCase: ApplicationUpdatedUseCase,
    observeRCUConnectionCheckUseCase: ObserveRCUConnectionCheckUseCase,
    firmwareUpdatedUseCase: FirmwareUpdatedUseCase,
    viewModelScope: CoroutineScope,
) : AvatarViewModel,
    BaseViewModelImpl(viewModelScope) {

    // Each source gets its own coroutine, so a collector that suspends for a long time does not
    // hold up the others. Launch order says nothing about the order in which their events reach
    // the manager.
    init {
        // These use cases receive onAvatarEvent as a function reference and decide for themselves
        // which events to send and when.
        viewModelScope.launch { applicationUpdatedUseCase(onAvatarEvent = ::onAvatarEvent) }

        viewModelScope.launch { firmwareUpdatedUseCase.observeFirmwareUpdated(onAvatarEvent = ::onAvatarEvent) }
        viewModelScope.launch { firmwareUpdatedUseCase.observeFirmwareUpdateFailed(onAvatarEvent = ::onAvatarEvent) }

        // observe user transcription and update UserTranscription
        viewModelScope.launch {
            // The suggestive transcript wins unless it is an empty string, in which case the raw
            // one is used. For example, suggestive "" with raw "hi" yields "hi", while suggestive
            // "Hi." with raw "hi" yields "Hi.".
            observeUserTranscriptionUseCase.userTranscription.collect { userTranscription ->
                onAvatarEvent(
                    event = SoloAvatarEvent.TranscriptionReceived(
                        transcription = userTranscription.suggestiveTranscript.ifEmpty { userTranscription.rawTranscript },
                        transcriptionType = userTranscription.type,
                    ),
                )
            }
        }

        // observe isListening changes to update UserTranscription (show empty, listening input)
        viewModelScope.launch {
            // Repeated equal values are dropped. The sequence true, true, false sends
            // ShowEmptyInput once and then ClearTextZoneRequestReceived once.
            observeListeningUseCase.isListening
                .distinctUntilChanged()
                .collect { isListening ->
                    if (isListening) {
                        onAvatarEvent(event = SoloAvatarEvent.ShowEmptyInput)
                    } else {
                        onAvatarEvent(event = SoloAvatarEvent.ClearTextZoneRequestReceived)
                    }
                }
        }

        // observe RCU events and update AvatarViewModel
        viewModelScope.launch {
            // Both events are built once, before collection, and reused for every matching RCU
            // event instead of being recreated per emission.
            val ignoredButtonPressedLoggedOut = SoloAvatarEvent.IgnoredButtonPressedLoggedOut(openLoginPage = openLoginPage)
            val ignoredButtonPressedInvalidSubscription = SoloAvatarEvent.IgnoredButtonPressedInvalidSubscription
            // distinctUntilChanged compares consecutive RCU events by equals, so two equal events
            // in a row produce avatar events only once.
            observeRCUEventsUseCase.rcuEvents
                .distinctUntilChanged()
                .collect { rcuEvent ->
                    when (rcuEvent) {
                        is RCUEvent.IgnoredButtonPressedLoggedOut -> {
                            onAvatarEvent(event = ignoredButtonPressedLoggedOut)
                        }

                        is RCUEvent.IgnoredButtonPressedInvalidSubscription -> {
                            onAvatarEvent(event = ignoredButtonPressedInvalidSubscription)
                        }

                        else -> Unit
                    }
                    // This runs after the when for every RCU event, including the two
                    // ignored-button cases. An event of one of those types that also carries a
                    // non-null avatarEvent therefore sends two avatar events.
                    rcuEvent.avatarEvent?.let {
                        onAvatarEvent(event = it)
                    }
                }
        }

        // observe TTS requests and update AvatarViewModel
        viewModelScope.launch {
            // Each emission is a list. Its requests are handled one at a time in list order, and
            // contextTag is passed through as isVoiceStatus.
            observeTextToSpeechRequestUseCase.textToSpeechRequests.collect { textToSpeechRequests ->
                textToSpeechRequests.forEach { textToSpeechRequest ->
                    onAvatarEvent(
                        event = SoloAvatarEvent.StatusReceived(
                            status = textToSpeechRequest.text,
                            isError = false,
                            onNotification = false,
                            isVoiceStatus = textToSpeechRequest.contextTag,
                            isCombinedStatus = false,
                        ),
                    )
                    // The callback runs only after onAvatarEvent has returned for that request. If
                    // onAvatarEvent throws, the callback is skipped and this collector stops.
                    textToSpeechRequest.callback.invoke()
                }
            }
        }

        // observe reminders and show them on the avatar
        viewModelScope.launch {
            // The accept action launches a child of this collecting coroutine. Opening the link
            // therefore does not block the caller, and it is cancelled along with the view-model
            // scope.
            observeReminderUseCase.reminders.collect { reminder ->
                onAvatarEvent(
                    event = SoloAvatarEvent.ReminderReceived(
                        reminder = reminder,
                        onReminderAccepted = { launch { openReminderLink(reminder) } },
                    ),
                )
            }
        }

        // observe Feedback events and update AvatarViewModel
        viewModelScope.launch {
            observeFeedbackUseCase.feedbackEvents.collect {
                // Each feedback kind maps to the matching BaseAvatarEvent carrying the same name.
                // ErrorId also passes its voice level.
                when (it) {
                    is FeedbackEvents.Confirmation -> onAvatarEvent(event = BaseAvatarEvent.ShowConfirmation(it.name))
                    is FeedbackEvents.Error -> onAvatarEvent(event = BaseAvatarEvent.ShowError(it.name))
                    is FeedbackEvents.ErrorId -> onAvatarEvent(event = BaseAvatarEvent.ShowErrorId(it.name, it.errorIdVoiceLevel))
                }
            }
        }

        // observe user input error events and update AvatarViewModel
        viewModelScope.launch {
            observeUserInputErrorEvents.events.collect {
                // The two use-case flags are passed under shorter names: mute for muting backend
                // and TTS until the next interaction, and playChime for chiming on the next
                // message.
                onAvatarEvent(
                    event = SoloAvatarEvent.ShowUserInputErrorEvents(
                        mute = it.muteBackendAndTtsUntilNextInteraction,
                        playChime = it.playChimeNextMessage,
                    ),
                )
            }
        }

        // observe CoreRenderRequest and update AvatarViewModel
        viewModelScope.launch {
            // Each render request is wrapped unchanged in a single event.
            observeCoreRenderRequestUseCase.coreRenderRequests.collect { coreRenderRequest ->
                onAvatarEvent(event = SoloAvatarEvent.CoreRenderRequestReceived(coreRenderRequest = coreRenderRequest))
            }
        }

        viewModelScope.launch {
            // This use case also receives the scope, so it can launch its own work there besides
            // calling onAvatarEvent.
            observeRCUConnectionCheckUseCase(coroutineScope = viewModelScope, onAvatarEvent = ::onAvatarEvent)
        }

        // observe accessibility permissions reminder
        viewModelScope.launch {
            // This event shows the reminder with its confirmation state. It is sent only from the
            // click action below, after restartAppFunction has returned.
            val accessibilityPermissionsRestartFailed = SoloAvatarEvent.AccessibilityPermissionsRestartReminder(
                show = true,
                showConfirmation = true,
            )
            // Clicking starts a child coroutine, so the restart and the follow-up event happen off
            // the click caller.
            val accessibilityPermissionsRestartReminderShow = SoloAvatarEvent.AccessibilityPermissionsRestartReminder(
                show = true,
                showConfirmation = false,
                onClickAction = {
                    launch {
                        restartAppFunction()
                        // still running here means the restart did not happen
                        onAvatarEvent(event = accessibilityPermissionsRestartFailed)
                    }
                },
            )
            // A single hide event is built once and reused for every Hide emission.
            val accessibilityPermissionsRestartReminderHide = SoloAvatarEvent.AccessibilityPermissionsRestartReminder(
                show = false,
                showConfirmation = false,
            )
            // Show and Hide each map to one of the prebuilt events. Because the events are reused
            // objects, repeated emissions send equal events.
            accessibilityPermissionsRestartReminderUseCase.notifyUserAccessibilityPermissionsRestartReminder.collect { show ->
                when (show) {
                    AccessibilityPermissionsRestartReminderModel.Show ->
                        onAvatarEvent(event = accessibilityPermissionsRestartReminderShow)
                    AccessibilityPermissionsRestartReminderModel.Hide ->
                        onAvatarEvent(event = accessibilityPermissionsRestartReminderHide)
                }
            }
        }

        viewModelScope.launch {
            // Only true emissions open the window. A false emission sends nothing, and no code
            // here closes the window.
            observeMacOsStartupItemNotificationUseCase.isShown.collect { isShown ->
                if (isShown) {
                    onAvatarEvent(
                        event = SoloAvatarEvent.OpenMacOsStartupItemWindow,
                    )
                }
            }
        }
    }

    // Each read returns the manager's StateFlow directly, so this class keeps no state of its own.
    override val avatarState: StateFlow<AvatarStateData>
        get() = avatarStateManager.avatarStateData

    // Single entry point for every event source, including the use cases that were given this
    // function as a callback.
    override fun onAvatarEvent(event: BaseAvatarEvent) {
        avatarStateManager.onEvent(event = event)
    }

    // A disambiguation escape is reported to the manager as a back-button press.
    override fun onDisambiguationEscapeClick() {
        onAvatarEvent(event = BaseAvatarEvent.BackButtonPressed)
    }

    override fun onXioBallClick() {
        onAvatarEvent(event = BaseAvatarEvent.XioBallPressed)
    }

    // The id tells the manager which error entry to clear, so closing one error leaves any others
    // in place.
    override fun onErrorCloseClicked(errorId: Long) {
        onAvatarEvent(event = BaseAvatarEvent.ClearErrorIdRequestReceived(errorId = errorId))
    }
}
