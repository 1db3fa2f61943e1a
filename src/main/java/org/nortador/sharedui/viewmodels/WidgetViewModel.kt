/*
 * WidgetViewModel keeps one WidgetState flow of toolbar, popup and timer flags and changes it from
 * remote-control events, widget commands and UI callbacks. Four coroutines started at construction
 * connect the inputs to the state: two read external flows and call the show, hide and toggle
 * helpers, and two watch the state itself. Helper updates are launched, so they apply after the
 * caller returns, while the timer and popup callbacks update at once. A visible toolbar starts a
 * 30-second auto-hide countdown, and every state with the toolbar hidden triggers notification
 * hiding and the window calls on soloUIHelper.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.fxviews.models.WidgetState
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.utils.Debouncer
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveChatVisibility
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUEventsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetState
import org.nortador.sharedui.viewmodels.usecases.RCUButton
import org.nortador.sharedui.viewmodels.usecases.RCUEvent
import org.nortador.sharedui.viewmodels.usecases.WidgetCommand

class WidgetViewModel(
    private val observeRCUEventsUseCase: ObserveRCUEventsUseCase,
    private val observeWidgetCommandsUseCase: ObserveWidgetCommandsUseCase,
    private val hideAppNotificationUseCase: HideAppNotificationUseCase,
    private val debouncer: Debouncer,
    private val soloUIHelper: UIHelper,
    viewModelScope: CoroutineScope,
) : BaseViewModelImpl(viewModelScope), ObserveWidgetState {
    /**
     * Starts with the toolbar, popup and timer flags all false.
     */
    private val _widgetState: MutableStateFlow<WidgetState> =
        MutableStateFlow(WidgetState(false, false, false))

    /**
     * Read-only view of the same flow, so outside code can observe the state but only this class
     * can change it.
     */
    override val widgetState: StateFlow<WidgetState>
        get() = _widgetState

    init {
        // handle the RCU events to show/hide the toolbar
        viewModelScope.launch {
            // Consecutive equal events are dropped, so a repeated identical event is handled once.
            observeRCUEventsUseCase.rcuEvents.distinctUntilChanged().collect {
                // Only ButtonPressed events are acted on; any other event type passes through with
                // no effect.
                if (it is RCUEvent.ButtonPressed) {
                    when(it.button) {
                        RCUButton.OVERLAY -> toggleToolbarVisibility()
                        RCUButton.MIC,
                        RCUButton.BACK -> hideToolbar()
                        RCUButton.IGNORED -> showToolbar()
                        else -> {}
                    }
                }
            }
        }
        viewModelScope.launch {
            // hide toolbar when Toolbar Visible is visible for 30 seconds
            widgetState
                .map { it.isToolbarVisible }
                .collectLatest {
                    if (it) {
                        delay(30000)
                        hideToolbar()
                    }
                }
        }

        // handle the widget commands
        viewModelScope.launch {
            // Commands other than the two named below are ignored.
            observeWidgetCommandsUseCase.commandFlow.collect {
                when (it) {
                    WidgetCommand.OPEN_NORTADOR -> showToolbar()
                    WidgetCommand.CLOSE_NORTADOR -> hideToolbar()
                    else -> {}
                }
            }
        }
        // handle with no toolbar and no chat, suppressing any nortador notification
        viewModelScope.launch {
            // StateFlow replays its current value, so this runs at start if the toolbar is hidden.
            widgetState
                .filter { !it.isToolbarVisible }
                .onEach {
                    // This block runs on every emitted state with the toolbar hidden, not just
                    // when the toolbar first hides, so a timer flag change while hidden repeats
                    // all three calls.
                    hideAppNotificationUseCase()
                    soloUIHelper.deactivateWindow()
                    soloUIHelper.unHide()
                }.collect()
        }
    }

    fun toggleToolbarVisibility() {
        // When the debouncer rejects the call, the toggle is dropped rather than queued.
        if (debouncer.debounce())
        // The if has no braces, so only this launch is guarded by the debouncer. The popup stays
        // open only when the toolbar goes from hidden to shown. Visible with the popup open
        // becomes hidden with it closed, and hidden with it open becomes visible with it still
        // open.
        viewModelScope.launch {
            _widgetState.update {
                it.copy(
                    isToolbarVisible = !it.isToolbarVisible,
                    isToolbarPopupVisible =  !it.isToolbarVisible && it.isToolbarPopupVisible
                )
            }
        } else {
            return
        }
    }

    private fun hideToolbar() {
        // The update is launched, so it applies after the caller returns, unlike the direct
        // updates in onTimerVisibilityChanged and toggleToolbarPopupVisibility.
        viewModelScope.launch {
            _widgetState.update {
                it.copy(
                    isToolbarVisible = false,
                    isToolbarPopupVisible = false
                )
            }
        }
    }

    private fun showToolbar() {
        viewModelScope.launch {
            _widgetState.update {
                it.copy(
                    isToolbarVisible = true
                )
            }
        }
    }

    /**
     * Updates synchronously, so the new timer flag is readable as soon as this returns.
     */
    fun onTimerVisibilityChanged(isVisible: Boolean) {
        _widgetState.update {
            it.copy(
                isTimerVisible = isVisible
            )
        }
    }

    /**
     * Flips the popup flag whatever the toolbar flag is.
     */
    fun toggleToolbarPopupVisibility() {
        _widgetState.update {
            it.copy(
                isToolbarPopupVisible = !it.isToolbarPopupVisible
            )
        }
    }

    /**
     * Goes through hideToolbar, so the popup flag is cleared along with the toolbar flag.
     */
    fun onToolbarEscapeClick() {
        hideToolbar()
    }

    /**
     * Closes only the popup and leaves the toolbar flag as it is.
     */
    fun onToolbarPopupMenuEscapeClick() {
        _widgetState.update {
            it.copy(
                isToolbarPopupVisible = false
            )
        }
    }

    fun onTimerEscapeClicked() {
    }
}
