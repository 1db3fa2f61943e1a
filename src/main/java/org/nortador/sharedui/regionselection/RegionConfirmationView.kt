/*
 * Builds a 336-pixel-wide vertical dialog body containing a header with a close control, wrapped
 * detail text, and a one-row grid with Proceed on the left and Cancel on the right. The view keeps
 * no state of its own and only forwards clicks to the three lambdas it is given. Close goes
 * through the header, and the two buttons go through onClick.
 */
package org.nortador.sharedui.regionselection

import javafx.geometry.Insets
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import org.nortador.sharedui.fxviews.utils.DialogHeaderView
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.onClick

class RegionConfirmationView(
    onCloseClicked: () -> Unit,
    onCancelClicked: () -> Unit,
    onProceedClicked: () -> Unit
): VBox() {

    private val headerView = DialogHeaderView(
        onCloseClicked = onCloseClicked
    )

    /**
     * Wrapping lets the detail text break across lines within the 336-pixel width instead of being
     * cut off.
     */
    private val text = Label(Strings.SELECT_REGION_CONFIRM_DETAIL).apply {
        styleClass.add("popup-text")
        isWrapText = true
    }

    private val proceedButton = Button().apply {
        styleClass.add("button-dialog-purple")
        text = Strings.PROCEED_CTA
        prefHeight = 42.0

        isFillWidth = true
        maxWidth = Double.MAX_VALUE
    }

    private val cancelButton = Button().apply {
        styleClass.add("button-dialog-white")
        text = Strings.CANCEL_CTA
        prefHeight = 42.0

        isFillWidth = true
        maxWidth = Double.MAX_VALUE
    }

    /**
     * The arguments set a 12-pixel horizontal gap between the buttons and no vertical gap, since
     * there is only one row.
     */
    private val gridPane = GridPane(12.0,0.0).apply {
        isFillWidth = true
        maxWidth = Double.MAX_VALUE
    }

    init {
        setWidth(336.0)
        prefWidth = 336.0

        styleClass.add("popup-pane")

        // Both buttons are set to grow, so each absorbs extra row width and neither stays at its
        // text width.
        GridPane.setHgrow(proceedButton, Priority.ALWAYS)
        GridPane.setHgrow(cancelButton, Priority.ALWAYS)

        // Column 0 holds Proceed and column 1 holds Cancel, both in row 0.
        gridPane.add(proceedButton, 0,0)
        gridPane.add(cancelButton, 1,0)

        setMargin(headerView, Insets(4.0, 0.0, 0.0, 0.0))
        // The text and the grid share a 24-pixel side inset, so the buttons line up with the text
        // edges, and the grid adds 24 pixels below the buttons.
        setMargin(text, Insets(18.0, 24.0, 18.0, 24.0))
        setMargin(gridPane, Insets(8.0, 24.0, 24.0, 24.0))

        cancelButton.onClick { onCancelClicked() }
        proceedButton.onClick { onProceedClicked() }

        // The order here sets the top-to-bottom order of header, text and buttons.
        children.addAll(
            headerView,
            text,
            gridPane
        )
    }
}
