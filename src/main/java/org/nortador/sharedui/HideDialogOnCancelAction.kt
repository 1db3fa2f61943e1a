/*
 * A stateless function object that hides the dialog passed to it.
 */
package org.nortador.sharedui

import org.nortador.sharedui.fxviews.utils.BaseDialog

object HideDialogOnCancelAction : (BaseDialog) -> Unit {
  override fun invoke(it: BaseDialog) = it.hideDialog()
}
