package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.utils.BaseViewModel
import org.nortador.sharedui.viewmodels.usecases.TrayIconState

/**
 * StatusViewModel is responsible for managing and exposing the overall system status of the application.
 * It tracks application states such as:
 * - Dongle connectivity
 * - Login and subscription validity
 * - Recording permissions
 * - Accessibility permissions
 * - Web server and USB access
 *
 * The ViewModel exposes a [StateFlow] for UI consumption and a [startObserving] method
 * to begin listening for state updates.
 */
interface StatusViewModel : BaseViewModel {
    /**
     * A [StateFlow] representing the consolidated error or status state of the application.
     */
    val errorState: StateFlow<ErrorViewState>

    /**
     * Emits avatar events related to the system status.
     */
    val avatarEvent: SharedFlow<BaseAvatarEvent>

    /**
     * A [SharedFlow] that emits a boolean value indicating whether the microphone button is currently pressed.
     */
    val isMicPressed: SharedFlow<Boolean>

    /**
     * Emits the state shown by the tray icon.
     */
    val trayIconState: StateFlow<TrayIconState>

    /**
     * Starts observing system state changes.
     */
    fun startObserving()
}
