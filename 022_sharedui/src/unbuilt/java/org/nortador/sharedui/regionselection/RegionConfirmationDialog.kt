package org.nortador.sharedui.regionselection

import javafx.scene.Parent
import org.nortador.sharedui.fxviews.utils.BaseDialog

class RegionConfirmationDialog(
    private val selectedRegion: Region,
    onProceedClicked: (BaseDialog, Region) -> Unit,
    onCancelClicked: (BaseDialog) -> Unit,
    onCloseClicked: (BaseDialog) -> Unit
): BaseDialog() {

    /**
     * Lazy, so the view is built on first access to contentView. Each callback receives this
     * dialog, and proceed also passes the region given at construction.
     */
    private val view: RegionConfirmationView by lazy {
        RegionConfirmationView(
            onCloseClicked = { onCloseClicked(this) },
            onCancelClicked = { onCancelClicked(this) },
            onProceedClicked = { onProceedClicked(this, selectedRegion) }
        )
    }
    override val contentView: Parent get() = view

}
