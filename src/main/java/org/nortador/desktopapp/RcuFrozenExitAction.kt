/*
 * Exit callback that ends the app through AppErrorExit.exitWithDialog, using the RcuFrozen status
 * and the matching dialog text.
 */
package org.nortador.desktopapp

import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.sharedui.res.Strings

internal object RcuFrozenExitAction : () -> Unit {
    override fun invoke() {
        AppErrorExit.exitWithDialog(
            ExitStatus.RcuFrozen,
            Strings.DIALOG_RCU_FROZEN_MESSAGE
        )
    }
}
