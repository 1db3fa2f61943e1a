/*
 * Dialog that lists every region for selection, with the current one first, and forwards back and
 * selection events to the caller together with the dialog itself.
 */
package org.nortador.sharedui.regionselection

import java.util.Locale

import javafx.scene.Parent

import org.nortador.sharedui.fxviews.utils.BaseDialog

class RegionSelectionDialog(
    currentRegion: Region?,
    backAction: (BaseDialog) -> Unit,
    changeRegionAction: (BaseDialog, Region) -> Unit
) : BaseDialog() {
    /**
     * The callbacks pass this dialog, so the caller can act on it, for example to close it.
     */
    private val view: RegionSelectionView by lazy {
        RegionSelectionView(
            { backAction(this) },
            { region -> changeRegionAction(this, region) }
        )
    }

    init {
        // With currentRegion UK the list is [UK, USA]; when it is null, the region matched from
        // the default locale goes first.
        val list = if (currentRegion != null) {
            listOf(currentRegion) + Region.entries.toMutableList().apply { remove(currentRegion) }
        } else {
            val currentAvailable = getSuitableRegionForCurrentLocale(Locale.getDefault())
            listOf(
                currentAvailable
            ) + Region.entries.toMutableList().apply { remove(currentAvailable) }
        }

        view.setCountries(list)
    }

    override val contentView: Parent
        get() = view
}
