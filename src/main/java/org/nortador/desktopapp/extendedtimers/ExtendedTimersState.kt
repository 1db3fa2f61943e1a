/*
 * Holds the timer-ringing flag; readers get a read-only flow, while writers set the mutable one.
 */
package org.nortador.desktopapp.extendedtimers

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ExtendedTimersState {
    internal val _timerRinging = MutableStateFlow(false)
    val timerRinging: StateFlow<Boolean> = _timerRinging.asStateFlow()
}
