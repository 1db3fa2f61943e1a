/*
 * Wraps a RegionConfirmationView in a dialog and maps its close, cancel and proceed buttons to the
 * back, remind-later and primary callbacks. Each callback receives this dialog, and the primary
 * one also receives the constructor's region.
 */
package org.nortador.sharedui.regionselection

import javafx.scene.Parent
import org.nortador.sharedui.fxviews.utils.BaseDialog

class RegionConfirmationDialog(
    private val region: Region,
    primaryAction: (BaseDialog, Region) -> Unit,
    remindLaterAction: (BaseDialog) -> Unit,
    backAction: (BaseDialog) -> Unit
): BaseDialog() {

    /**
     * The view is built the first time contentView is read, and later reads return that same
     * instance.
     */
    private val view: RegionConfirmationView by lazy {
        RegionConfirmationView(
            onCloseClicked = { backAction(this) },
            onCancelClicked = { remindLaterAction(this) },
            onProceedClicked = { primaryAction(this, region) }
        )
    }
    override val contentView: Parent get() = view

}
