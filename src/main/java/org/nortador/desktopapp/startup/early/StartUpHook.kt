package org.nortador.desktopapp.startup.early

/**
 * Work done while the app starts: at T0, before the desktop modules are loaded, or at T1, right after.
 * A hook whose [shouldRun] is false is skipped.
 */
interface StartUpHook {
    val shouldRun: Boolean
    fun runStartupHookAtT0() {}
    fun runStartupHookAtT1() {}
}
