/*
 * Keeps one view state of sticky notification cards and feeds it from several use-case flows, each
 * collected in its own coroutine in the given scope: reminders, reminder close requests, screen
 * capture events, a hide-all signal, render confirmations, firmware update notices and
 * transcription mode changes. Each collector either builds a StickyNotification and adds it to the
 * state, sometimes with a menu chime, or hides cards by id. Card options call dismissNotification,
 * which changes the state in a newly launched coroutine rather than at once. Every change goes
 * through _viewState.update, so writes from concurrent collectors are applied atomically.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.nortador.core.render.RenderConfirmation
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveHideAnyStickyNotification
import org.nortador.sharedui.viewmodels.usecases.OpenScreenCaptureSettings
import org.nortador.sharedui.viewmodels.usecases.REMINDER_ID_PREFIX
import org.nortador.sharedui.viewmodels.usecases.ReminderRequest
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureUseCase
import org.nortador.sharedui.viewmodels.usecases.DefaultRenderConfirmationUseCase
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenReminderLink
import org.nortador.sharedui.viewmodels.usecases.PlayChimeUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

/**
 * Every collector is started in init, so viewModelScope must be active when the object is built,
 * and cancelling it stops them all.
 */
class StickyNotificationViewModel(
    private val observeReminderUseCase: ObserveReminderUseCase,
    private val openReminderLink: OpenReminderLink,
    private val defaultRenderConfirmationUseCase: DefaultRenderConfirmationUseCase,
    private val playChimeUseCase: PlayChimeUseCase,
    private val observeTranscriptionModeUseCase: ObserveTranscriptionModeUseCase,
    private val viewModelScope: CoroutineScope,
    firmwareUpdatedUseCase: FirmwareUpdatedUseCase,
    statusDiagnosticEvents: StatusDiagnosticEvents,
    screenCaptureUseCase: ScreenCaptureUseCase,
    internal val openScreenCaptureSettings: OpenScreenCaptureSettings,
    observeHideAnyStickyNotification: ObserveHideAnyStickyNotification,
) {
    /**
     * The only mutable copy of the state; viewState exposes it read-only.
     */
    private val _viewState = MutableStateFlow(StickyNotificationViewState())
    val viewState: StateFlow<StickyNotificationViewState> = _viewState

    init {
        // Observe all visible reminders
        viewModelScope.launch {
            // A reminder whose sticky id already matches a hidden card is ignored, so a dismissed
            // reminder that is emitted again stays hidden. The new card is added directly rather
            // than through addNotification.
            observeReminderUseCase.reminders.collect { reminder ->
                val isHidden = _viewState.value.notifications
                    .filter { it.hidden }
                    .any { it.id == reminder.stickyNotificationId }
                // No chime is played for reminders.
                if (!isHidden) {
                    _viewState.update { state ->
                        state.addNewNotification(createShowReminderNotification(reminder))
                    }
                }
            }
        }
        // A close request hides the newest reminder, or all of them
        viewModelScope.launch {
            // Only visible cards whose id starts with REMINDER_ID_PREFIX are affected. For
            // example, with visible reminders r1 then r2, a request with all false dismisses only
            // r2, because takeLast(1) picks the last one in list order. If no reminders are
            // visible, nothing happens.
            observeReminderUseCase.closeReminders.collect { request ->
                val reminders = _viewState.value.visibleNotifications.filter { it.id.startsWith(REMINDER_ID_PREFIX) }
                (if (request.all) reminders else reminders.takeLast(1)).forEach { dismissNotification(it.id) }
            }
        }
        viewModelScope.launch {
            // The collector receives this view model and the scope of the launched coroutine.
            screenCaptureUseCase.screenCaptureEvent.collect(ScreenCaptureCollector(this@StickyNotificationViewModel, this))
        }
        viewModelScope.launch {
            observeHideAnyStickyNotification.hideFlow.collect {
                // Every visible card is dismissed, and each dismissal launches its own update.
                _viewState.value.visibleNotifications.forEach { dismissNotification(it.id) }
            }
        }
        // Show a notification for each render confirmation
        viewModelScope.launch {
            // Each confirmation adds a card with the default chime.
            defaultRenderConfirmationUseCase.renderConfirmationFlow.collect {
                addNotification { createShowConfirmationNotification(it) }
            }
        }

        //Observe whether to Notify the user that a firmware update is available
        viewModelScope.launch {
            firmwareUpdatedUseCase.notifyUserOfUpdate.collect {
                if (it) {
                    // A fixed id, so every true emission builds its card under the same id.
                    val notificationId = "RCUFirmwareUpdateRequestId"
                    addNotification(playChime = false) {
                        StickyNotification(
                            id = notificationId,
                            title = Strings.FIRMWARE_UPDATE_AVAILABLE,
                            options = listOf(
                                RegularOption(
                                    text = Strings.FIRMWARE_UPDATE_INSTALL_NOW,
                                    action = {
                                        dismissNotification(notificationId)
                                        launch {
                                            // Runs in the collector's coroutine scope, captured by
                                            // the option action, so the update is tied to
                                            // viewModelScope and not to the click.
                                            firmwareUpdatedUseCase.updateFirmware()
                                        }
                                    }
                                ),
                                RegularOption(
                                    text = Strings.FIRMWARE_UPDATE_REMIND_ME_LATER,
                                    action = {
                                        dismissNotification(notificationId)
                                    }
                                )
                            )
                        )
                    }
                    // Reported only on a true emission, after the card has been added.
                    statusDiagnosticEvents.firmwareUpdateAvailable()
                }
            }
        }

        // Show the transcription mode notification while transcription mode is active
        viewModelScope.launch {
            val syntheticReqIdForTranscriptionModeNotification =
                "synthetic-req-id-for-transcription-mode-notification"
            // A false emission dismisses the fixed id, so the card disappears when the mode ends,
            // even if the user has already closed it.
            observeTranscriptionModeUseCase.isInNotesTranscriptionModeState.collect { isInTranscriptionMode ->
                if (isInTranscriptionMode) {
                    addNotification(playChime = true) {
                        StickyNotification(
                            id = syntheticReqIdForTranscriptionModeNotification,
                            title = Strings.TRANSCRIPTION_MODE_ACTIVE,
                            options = listOf(
                                RegularOption(
                                    text = Strings.TRANSCRIPTION_MODE_ACTIVE_DISMISS,
                                    action = {
                                        launch {
                                            dismissNotification(
                                                syntheticReqIdForTranscriptionModeNotification
                                            )
                                        }
                                    }
                                )
                            )
                        )
                    }
                } else {
                    dismissNotification(syntheticReqIdForTranscriptionModeNotification)
                }
            }
        }
    }

    /**
     * creator is called inside update, which may run its lambda more than once if another writer
     * races it. The chime plays only after the state has changed.
     */
    private suspend fun addNotification(
        playChime: Boolean = true,
        creator: () -> StickyNotification,
    ) {
        _viewState.update { state ->
            state.addNewNotification(creator.invoke())
        }
        if (playChime) {
            playChimeUseCase.playMenuChime()
        }
    }

    /** Shows the card [creator] gives under [id], or hides the card with [id] when it gives none. */
    internal suspend fun addRemoveNotification(playChime: Boolean, id: String, creator: () -> StickyNotification?) {
        // When creator returns null, the card is hidden, no chime plays and nothing is added.
        val notification = creator() ?: return dismissNotification(id)
        addNotification(playChime) { notification }
    }

    /**
     * The open-link option exists only when the reminder has a link. It opens the link first and
     * then hides the card. Dismiss is always the last option.
     */
    private fun createShowReminderNotification(reminder: ReminderRequest) = StickyNotification(
        id = reminder.stickyNotificationId,
        title = reminder.text,
        options = listOfNotNull(
            reminder.reminderLink?.let { link ->
                RegularOption(Strings.OPEN_LINK_REMINDER) {
                    openReminderLink(link)
                    dismissNotification(reminder.stickyNotificationId)
                }
            },
            RegularOption(Strings.DISMISS_REMINDER) { dismissNotification(reminder.stickyNotificationId) },
        ),
    )

    /**
     * The confirm option hides the card and then runs the callback in its own coroutine, so the
     * suspending callback does not block the option action. Cancel only hides the card.
     */
    private fun createShowConfirmationNotification(render: RenderConfirmation) = StickyNotification(
        id = render.requestId,
        title = render.title,
        options = listOf(
            RegularOption(render.option.confirmTitle) {
                dismissNotification(render.requestId)
                viewModelScope.launch { render.option.callback() }
            },
            RegularOption(render.option.cancelTitle) { dismissNotification(render.requestId) },
        ),
    )

    /**
     * Not a suspend function, so plain option actions can call it. The state changes in the
     * launched coroutine, so viewState may still show the card right after this returns.
     */
    fun dismissNotification(id: String) {
        viewModelScope.launch {
            _viewState.update { state ->
                state.hideNotification(id)
            }
        }
    }
}
