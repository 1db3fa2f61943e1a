/*
 * Builds a fixed-width popup that stacks a header with a close action, an instruction label, a
 * clickable screen-layout canvas and a save button. The caller fills the canvas through
 * setScreenRepresentations. Clicks change the canvas's own selection, and the save button reads
 * that selection when pressed and passes it to onSaveClicked.
 */
package org.nortador.sharedui.screenselection

import javafx.geometry.Insets
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.VBox
import org.nortador.sharedui.fxviews.utils.DialogHeaderView
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.onClick

class ScreenSelectionView(
    onCloseClicked: () -> Unit,
    onSaveClicked: (selectedScreenIndex: Int) -> Unit,
) : VBox() {
    private val headerView: DialogHeaderView = DialogHeaderView(
        onCloseClicked = onCloseClicked,
    )

    private val text = Label(Strings.SELECT_SCREEN_DETAIL).apply { styleClass.add("popup-text") }
    private val screenSelection = ScreensLayoutView().apply {
        prefWidth = 400.0
        prefHeight = 400.0
        width = 400.0
        height = 400.0
        maxWidth = Double.MAX_VALUE
        maxHeight = Double.MAX_VALUE
    }
    private val saveButton = Button().apply {
        styleClass.add("button-dialog-purple")
        text = Strings.SAVE_CTA
        prefHeight = 42.0
        isFillWidth = true
        maxWidth = Double.MAX_VALUE
    }

    init {
        setWidth(336.0)
        prefWidth = 336.0
        styleClass.add("popup-pane")

        saveButton.onClick {
            // Read at press time, so it reflects the latest click; it is -1 if
            // setScreenRepresentations was never called and nothing was clicked.
            onSaveClicked(screenSelection.selectedScreenIndex)
        }

        VBox.setMargin(headerView, Insets(4.0, 0.0, 0.0, 0.0))
        VBox.setMargin(text, Insets(18.0, 24.0, 18.0, 24.0))
        VBox.setMargin(screenSelection, Insets(0.0, 24.0, 0.0, 24.0))
        VBox.setMargin(saveButton, Insets(18.0, 24.0, 24.0, 24.0))

        children.addAll(headerView, text, screenSelection, saveButton)
    }

    fun setScreenRepresentations(activeScreen: Int, screenRepresentations: List<ScreenRepresentation>) {
        // The list is set before the index so the highlight applies to the new boxes; each
        // assignment triggers its own redraw.
        screenSelection.screenRepresentations = screenRepresentations
        screenSelection.selectedScreenIndex = activeScreen
    }
}
