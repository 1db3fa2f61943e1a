/*
 * Stateless action that hides the dialog passed to it when invoked.
 */
package org.nortador.sharedui

import org.nortador.sharedui.fxviews.utils.BaseDialog

private object HideDialogSecondAction : (BaseDialog) -> Unit {
    override fun invoke(dialog: BaseDialog) {
        dialog.hideDialog()
    }
}
