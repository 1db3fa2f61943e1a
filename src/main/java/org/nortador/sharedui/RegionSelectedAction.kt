/*
 * Hides the dialog and writes the chosen region into a shared reference, where the reference's
 * creator can read it afterwards.
 */
package org.nortador.sharedui

import kotlin.jvm.internal.Ref
import org.nortador.sharedui.fxviews.utils.BaseDialog
import org.nortador.sharedui.regionselection.Region

class RegionSelectedAction(private val selection: Ref.ObjectRef<Region>) : (BaseDialog, Region) -> Unit {
  override fun invoke(dialog: BaseDialog, region: Region) {
    dialog.hideDialog()
    selection.element = region
  }
}
