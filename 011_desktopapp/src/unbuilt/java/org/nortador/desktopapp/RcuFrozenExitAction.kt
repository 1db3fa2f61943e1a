/*
 * Ends the application with the RcuFrozen exit status after showing a two-line dialog; invoke
 * never returns normally.
 */
package org.nortador.desktopapp

import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.ExitStatus

internal object RcuFrozenExitAction : () -> Nothing {
    override fun invoke(): Nothing {
        AppErrorExit.exitWithDialog(
            ExitStatus.RcuFrozen,
            "Remote is not responding.\nExiting the application."
        )
    }
}
