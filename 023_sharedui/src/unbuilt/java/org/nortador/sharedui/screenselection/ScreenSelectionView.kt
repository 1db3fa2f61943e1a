/*
 * Lays out a vertical dialog pane with a header carrying the close action, an explanatory label, a
 * screen-layout picker and a full-width save button, each with fixed margins. Save reports the
 * index the picker has selected at that moment. setScreenRepresentations refreshes the picker and
 * then selects the active screen.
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
    onSaveClicked: (Int) -> Unit,
) : VBox() {

    // region private properties
    private val headerView: DialogHeaderView = DialogHeaderView(onCloseClicked = onCloseClicked)
    private val text = Label(Strings.SELECT_SCREEN_DETAIL).apply {
        styleClass.add("popup-text")
    }
    private val screenSelection = ScreensLayoutView().apply {
        width = 400.0
        height = 400.0
    }
    private val saveButton = Button().apply {
        styleClass.add("button-dialog-purple")
        text = Strings.SAVE_CTA
        prefHeight = 42.0
        // With an unbounded max width and isFillWidth set on the pane, the button stretches across
        // the full inner width.
        maxWidth = Double.MAX_VALUE
    }
    // endregion private properties

    // region init
    init {
        prefWidth = 400.0
        prefHeight = 400.0
        maxWidth = Double.MAX_VALUE
        maxHeight = Double.MAX_VALUE
        isFillWidth = true
        // These settings come after the 400 set above and replace it, so the pane ends up
        // preferring a width of 336.
        width = 336.0
        prefWidth = 336.0
        styleClass.add("popup-pane")
        // The index is read when the button is clicked, so it reflects the user's latest pick
        // rather than the index last passed in.
        saveButton.onClick { onSaveClicked(screenSelection.selectedScreenIndex) }
        setMargin(headerView, Insets(4.0, 0.0, 0.0, 0.0))
        setMargin(text, Insets(18.0, 24.0, 18.0, 24.0))
        setMargin(screenSelection, Insets(0.0, 24.0, 0.0, 24.0))
        setMargin(saveButton, Insets(18.0, 24.0, 24.0, 24.0))

        // The order of the children is the top-to-bottom order on screen.
        children.addAll(headerView, text, screenSelection, saveButton)
    }
    // endregion init

    // region public functions
    fun setScreenRepresentations(activeScreen: Int, screenRepresentations: List<ScreenRepresentation>) {
        screenSelection.setScreenRepresentations(screenRepresentations)
        // The selection is set after the list is replaced, so the index refers to the new
        // representations.
        screenSelection.selectedScreenIndex = activeScreen
    }
    // endregion

}
