/*
 * A stateless function object that hides whichever dialog it is given.
 */
package org.nortador.sharedui

import org.nortador.sharedui.fxviews.utils.BaseDialog

object HideDialogAction : (BaseDialog) -> Unit {
  override fun invoke(it: BaseDialog) = it.hideDialog()
}
