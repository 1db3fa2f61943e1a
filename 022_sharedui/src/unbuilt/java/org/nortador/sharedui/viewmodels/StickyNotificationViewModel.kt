/*
 * Turns two incoming streams, reminders and render confirmation requests, into sticky
 * notifications kept in one state flow for the UI to observe. Two coroutines started at
 * construction collect the streams, and each item becomes a notification with at most one option,
 * plus a menu chime. A reminder's option opens its link. A confirmation's option runs its callback
 * and then removes the notification through dismissNotification. Failures in either option play an
 * error chime. Every state change goes through MutableStateFlow.update, so the two collectors and
 * dismissals can't overwrite each other's changes.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.capitalize
import org.nortador.sharedui.viewmodels.usecases.DefaultRenderConfirmationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenReminderLink
import org.nortador.sharedui.viewmodels.usecases.PlayChimeUseCase

class StickyNotificationViewModel(
    private val observeReminderUseCase: ObserveReminderUseCase,
    private val openReminderLink: OpenReminderLink,
    private val defaultRenderConfirmationUseCase: DefaultRenderConfirmationUseCase,
    private val playChimeUseCase: PlayChimeUseCase,
    private val viewModelScope: CoroutineScope,
) {

    private val _viewState = MutableStateFlow(StickyNotificationViewState())
    val viewState: StateFlow<StickyNotificationViewState>
        get() = _viewState

    /**
     * Both collectors run independently in viewModelScope and stop only when that scope is
     * cancelled.
     */
    init {
        viewModelScope.launch {
            observeReminderUseCase.reminders.collect { reminder ->
                addNotification {
                    StickyNotification(
                        notificationId = reminder.reminderId,
                        title = reminder.text,
                        options = listOfNotNull(
                            RegularOption(Strings.OPEN_LINK_REMINDER) {
                                try {
                                    // The !! relies on the takeIf below, which keeps the option
                                    // only when reminderLink was non-null, so reminders without a
                                    // link get an empty options list.
                                    openReminderLink(reminder.reminderLink!!)
                                } catch (t: Throwable) {
                                    // Any failure, including a failed null assertion, is swallowed
                                    // and turned into an error chime launched as a child of the
                                    // collecting coroutine.
                                    launch { playChimeUseCase.playErrorChime() }
                                }
                            }.takeIf { reminder.reminderLink != null },
                        ),

                    )
                }
            }
        }
        viewModelScope.launch {
            defaultRenderConfirmationUseCase.renderConfirmationFlow.collect { render ->
                addNotification {
                    StickyNotification(
                        notificationId = render.requestId,
                        title = render.title.capitalize(),
                        options = listOf(
                            RegularOption(render.option.confirmTitle) {
                                launch {
                                    try {
                                        render.option.callback()
                                        // Dismissal happens only after the callback returns
                                        // normally, so a failed confirmation stays on screen.
                                        dismissNotification(render.requestId)
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (t: Throwable) {
                                        playChimeUseCase.playErrorChime()
                                    }
                                }
                            }
                        )
                    )
                }
            }
        }
    }

    /**
     * update may run its lambda more than once under contention, so notificationCreator can be
     * invoked repeatedly. The chime plays once, after the new state is in place.
     */
    private suspend fun addNotification(notificationCreator: () -> StickyNotification) {
        _viewState.update { viewState -> viewState.addNewNotification(notificationCreator()) }
        playChimeUseCase.playMenuChime()
    }

    /**
     * Can be called from non-suspending code. The update runs in viewModelScope, so it does
     * nothing once that scope is cancelled.
     */
    fun dismissNotification(id: String) {
        viewModelScope.launch {
            _viewState.update { viewState -> viewState.hideNotification(id) }
        }
    }

}
