/*
 * Dialog action that quits: it broadcasts Operation.Quit, hides the dialog, then ends the process
 * with status 0.
 */
package org.nortador.sharedui

import kotlin.system.exitProcess
import org.nortador.sharedui.fxviews.utils.BaseDialog
import org.nortador.sharedui.viewmodels.usecases.Operation

private class QuitDialogAction(private val application: SoloDesktopApplicationBase) : (BaseDialog) -> Unit {
    override fun invoke(dialog: BaseDialog) {
        application.quitOrRestartBroadcastUseCase.notifyOperation(Operation.Quit)
        dialog.hideDialog()
        // exitProcess does not return, so the broadcast and hide must run before it.
        exitProcess(0)
    }
}
