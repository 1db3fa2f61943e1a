/*
 * Shows the available screens as labelled rectangles and reports the user's choice. A coroutine
 * started in init collects the screen-state flow, pushes each emission into the view and caches
 * its screen list. The view's close callback calls onCloseClicked directly. Its save callback
 * launches onSaveClicked with the chosen number and the cached list.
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
    onSaveClicked: suspend (BaseDialog, Int, Collection<Screen>) -> Unit,
) : BaseDialog() {
    /**
     * Built lazily, on first access from the collector below.
     */
    private val view by lazy {
        ScreenSelectionView(
            { onCloseClicked(this) },
            { screenNumber ->
                screens?.let {
                    // The call is launched in scope because onSaveClicked suspends and the view's
                    // callback does not.
                    scope.launch {
                        // The qualified this is needed because a plain this here refers to the
                        // launched coroutine's scope.
                        onSaveClicked(this@ScreenSelectionDialog, screenNumber, it)
                    }
                }
            }
        )
    }
    /**
     * This is the last list seen from the flow, and it stays null until the first emission, so
     * save does nothing before then.
     */
    private var screens: List<Screen>? = null

    init {

        // Runs on the JavaFX thread because it touches the view. It shares scope's Job, so it
        // stops when scope is cancelled.
        CoroutineScope(scope.coroutineContext + Dispatchers.JavaFx).launch {
            currentScreenState.collect {
                view.setScreenRepresentations(it.screenIndex, toScreenRepresentation(it.screens))
                screens = it.screens
            }
        }
    }

    override val contentView: Parent
        get() = view

    /**
     * Labels are 1-based: index 0 becomes "1".
     */
    private fun toScreenRepresentation(screens: List<Screen>) =
        screens.mapIndexed { index, screen ->
            ScreenRepresentation(
                screen.bounds.minX,
                screen.bounds.minY,
                screen.bounds.width,
                screen.bounds.height,
                (index + 1).toString(),
            )
        }
}
