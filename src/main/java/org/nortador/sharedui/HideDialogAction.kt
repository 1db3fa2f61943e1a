/*
 * Singleton function object that hides whichever dialog it is given.
 */
package org.nortador.sharedui

import org.nortador.sharedui.fxviews.utils.BaseDialog

private object HideDialogAction : (BaseDialog) -> Unit {
    override fun invoke(dialog: BaseDialog) {
        dialog.hideDialog()
    }
}
