package org.nortador.desktopapp.extendedtimers

import org.nortador.sharedui.res.Strings
import org.nortador.timers.ResourcesProvider

/**
 * The timers agent's texts from the app's strings, read on each use so they follow the locale.
 */
class TimersResourceProvider : ResourcesProvider {
    override val whichTimer get() = Strings.TIMER_DISAMBIGUATION
    override val missingDuration get() = Strings.TIMER_AGENT_BLOCKED_TIMER_DURATION
    override val alreadyShown get() = Strings.EXTENDED_TIMER_ALREADY_SHOWN
    override val alreadyHide get() = Strings.EXTENDED_TIMER_ALREADY_HIDE
    override val alreadyRunning get() = Strings.EXTENDED_TIMER_ALREADY_RUNNING
    override val alreadyPaused get() = Strings.EXTENDED_TIMER_ALREADY_PAUSED
    override val errorMultipleTimers get() = Strings.EXTENDED_TIMER_MAX_ALREADY_RUNNING
    override val errorTooLong get() = Strings.EXTENDED_TIMER_DURATION_TOO_LONG
    override val bathroom get() = Strings.EXTENDED_TIMER_BATHROOM_THEME
    override val snack get() = Strings.EXTENDED_TIMER_SNACK_THEME
    override val focus get() = Strings.EXTENDED_TIMER_FOCUS_THEME
}
