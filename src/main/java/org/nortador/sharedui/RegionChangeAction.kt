/*
 * Closes the dialog, then stores the region given at construction; the region argument is ignored.
 */
package org.nortador.sharedui

import kotlinx.coroutines.launch
import org.nortador.sharedui.fxviews.utils.BaseDialog
import org.nortador.sharedui.regionselection.Region

class RegionChangeAction(
  private val base: SoloDesktopApplicationBase,
  private val region: Region
) : (BaseDialog, Region) -> Unit {
  override fun invoke(dialog: BaseDialog, unused: Region) {
    dialog.hideDialog()
    // setRegion runs later in a coroutine on the lifecycle scope; invoke does not wait for it.
    base.lifecycleScope.launch { base.changeRegionUseCase.setRegion(region) }
  }
}
