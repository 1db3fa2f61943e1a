/*
 * Action that shows the given alert dialog each time it is invoked.
 */
package org.nortador.sharedui

import org.nortador.sharedui.alertdialog.AlertDialog

private class ShowAlertAction(private val alert: AlertDialog) : () -> Unit {
    override fun invoke() {
        alert.showDialog()
    }
}
