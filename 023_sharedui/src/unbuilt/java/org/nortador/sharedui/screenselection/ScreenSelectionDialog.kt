/*
 * Shows a screen-picking dialog whose content follows a screen-state flow. Each emitted state
 * stores the screen list and pushes numbered screen rectangles, plus the current index, into the
 * view. The save button passes the chosen index and the stored list to the caller's suspend
 * callback, launched in the given scope.
 */
package org.nortador.sharedui.screenselection

import javafx.scene.Parent
import javafx.stage.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.nortador.sharedui.fxviews.utils.BaseDialog
import org.nortador.sharedui.viewmodels.usecases.ScreenState

class ScreenSelectionDialog(
    scope: CoroutineScope,
    currentScreenState: StateFlow<ScreenState>,
    onCloseClicked: (BaseDialog) -> Unit,
    onSaveClicked: suspend (BaseDialog, screenDisplayIndex: Int, screens: Collection<Screen>) -> Any?,
) : BaseDialog() {

    /**
     * Null until the first state is collected, so save clicks made before then are ignored.
     */
    private var screens: List<Screen>? = null

    private val view by lazy {
        ScreenSelectionView(
            onCloseClicked = { onCloseClicked(this) },
            onSaveClicked = { screenDisplayIndex ->
                // Saving is only possible once the screen list has been received
                screens?.let { scope.launch { onSaveClicked(this@ScreenSelectionDialog, screenDisplayIndex, it) } }
            },
        )
    }

    override val contentView: Parent get() = view

    init {
        // Adding the JavaFx dispatcher runs view updates on the UI thread, while the scope's own
        // context still ends the collection when that scope is cancelled.
        CoroutineScope(scope.coroutineContext + Dispatchers.JavaFx).launch {
            currentScreenState.collect { screenState ->
                screens = screenState.screens
                view.setScreenRepresentations(
                    screenState.currentScreenIndex,
                    screenState.screens.toScreenRepresentation()
                )
            }
        }
    }

    /**
     * Numbering follows list order and starts at one: index 0 is labelled "1" and index 1 is
     * labelled "2".
     */
    private fun List<Screen>.toScreenRepresentation(): List<ScreenRepresentation> = mapIndexed { index, screen ->
        ScreenRepresentation(
            minX = screen.bounds.minX,
            minY = screen.bounds.minY,
            screenWidth = screen.bounds.width,
            screenHeight = screen.bounds.height,
            screenNumber = (index + 1).toString()
        )
    }
}
