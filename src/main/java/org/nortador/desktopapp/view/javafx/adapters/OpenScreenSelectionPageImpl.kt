/*
 * Opens the screen-selection dialog when the use case is invoked. It passes the current screen
 * state to the dialog and, when a screen is chosen, writes that index back through the same
 * CurrentScreenState. The view-model scope is handed to the dialog to use.
 */
package org.nortador.desktopapp.view.javafx.adapters

import javafx.stage.Screen
import kotlinx.coroutines.CoroutineScope
import org.nortador.sharedui.fxviews.utils.BaseDialog
import org.nortador.sharedui.screenselection.ScreenSelectionDialog
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.OpenScreenSelectionPage

class OpenScreenSelectionPageImpl(
    private val currentScreenState: CurrentScreenState,
    private val viewModelScope: CoroutineScope,
) : OpenScreenSelectionPage {
    /**
     * Each call builds and shows a new dialog, so repeated calls can open more than one.
     */
    override fun invoke() {
        ScreenSelectionDialog(
            viewModelScope,
            currentScreenState.currentScreenState,
            { it.hideDialog() },
        ) { dialog: BaseDialog, screenIndex: Int, _: Collection<Screen> ->
            dialog.hideDialog()
            // The dialog is hidden before the index is stored; the screens collection passed to
            // the callback is ignored.
            currentScreenState.setActiveScreenIndex(screenIndex)
        }.showDialog()
    }
}
