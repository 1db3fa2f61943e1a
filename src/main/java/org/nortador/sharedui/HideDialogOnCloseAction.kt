/*
 * Stateless callback whose only effect is hiding the dialog it receives.
 */
package org.nortador.sharedui

import org.nortador.sharedui.fxviews.utils.BaseDialog

object HideDialogOnCloseAction : (BaseDialog) -> Unit {
  override fun invoke(it: BaseDialog) = it.hideDialog()
}
