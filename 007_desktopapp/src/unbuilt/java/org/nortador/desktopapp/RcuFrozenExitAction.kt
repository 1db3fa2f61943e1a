/*
 * Ends the app through AppErrorExit.exitWithDialog with RcuFrozen status; typed Nothing, it never
 * returns to callers.
 */
package org.nortador.desktopapp

import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.ExitStatus

private val RcuFrozenExitAction: () -> Nothing = {
    AppErrorExit.exitWithDialog(ExitStatus.RcuFrozen, "Remote is not responding.\nExiting the application.")
}
