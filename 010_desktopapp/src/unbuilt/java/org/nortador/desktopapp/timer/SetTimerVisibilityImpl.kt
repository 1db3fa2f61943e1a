/*
 * Bridges the visibility flag to a TimerViewModel that must be assigned first. Reading without one
 * yields false, while setting without one throws IllegalStateException.
 */
package org.nortador.desktopapp.timer

import org.nortador.sharedui.viewmodels.TimerViewModel

internal class SetTimerVisibilityImpl : SetTimerVisibility {

    var timerViewModel: TimerViewModel? = null

    override var isTimerVisible: Boolean
        get() = timerViewModel?.timerVisibility?.value ?: false
        set(value) {
            with(checkNotNull(timerViewModel)) {
                when {
                    value -> showTimer()
                    else -> minimizeTimer()
                }
            }
        }
}
