package org.nortador.desktopapp.timer

/**
 * Reading gives false when no timer is shown. Writing acts on the current timer.
 */
interface SetTimerVisibility {
    /**
     * @return true if timer is currently visible in ui, false if it has been minimized, or
     * isn't present
     * */
    /**
     * Show or minimize the current timer in ui */
    var isTimerVisible: Boolean
}
