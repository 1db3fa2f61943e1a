/*
 * Builds a fixed-width alert panel from top to bottom: a header whose close action runs the close
 * callback, a wrapping message label, and a row holding two stretching buttons. All layout,
 * margins and click wiring happen once in init, and the callbacks run only on clicks.
 */
package org.nortador.sharedui.alertdialog

import javafx.geometry.Insets
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import org.nortador.sharedui.fxviews.utils.DialogHeaderView
import org.nortador.sharedui.utils.onClick

class AlertDialogView(
    title: String,
    message: String,
    cancelText: String,
    positiveText: String,
    onCloseClicked: () -> Unit,
    onCancelClicked: () -> Unit,
    onPositiveClicked: () -> Unit,
) : VBox() {

    private val headerView = DialogHeaderView(title, onCloseClicked)

    private val text = Label(message).apply {
        styleClass.add("popup-text")
        // Wrapping lets a long message add lines and height instead of widening past the 336
        // width.
        isWrapText = true
    }

    private val positiveButton = Button().apply {
        styleClass.add("button-dialog-purple")
        text = positiveText
        prefHeight = 42.0
        isFillWidth = true
        maxWidth = Double.MAX_VALUE
    }

    private val cancelButton = Button().apply {
        styleClass.add("button-dialog-white")
        text = cancelText
        prefHeight = 42.0
        isFillWidth = true
        maxWidth = Double.MAX_VALUE
    }

    /**
     * The 12 gap goes between the two button columns; there is only one row, so no vertical gap is
     * needed.
     */
    private val gridPane = GridPane(12.0, 0.0).apply {
        isFillWidth = true
        maxWidth = Double.MAX_VALUE
    }

    init {
        setWidth(336.0)
        prefWidth = 336.0
        styleClass.add("popup-pane")

        // Together with the unbounded maxWidth, ALWAYS lets both button columns stretch to fill
        // the row.
        GridPane.setHgrow(positiveButton, Priority.ALWAYS)
        GridPane.setHgrow(cancelButton, Priority.ALWAYS)
        // The positive button takes column 0 on the left, and cancel takes column 1.
        gridPane.add(positiveButton, 0, 0)
        gridPane.add(cancelButton, 1, 0)

        VBox.setMargin(headerView, Insets(4.0, 0.0, 0.0, 0.0))
        VBox.setMargin(text, Insets(18.0, 24.0, 18.0, 24.0))
        VBox.setMargin(gridPane, Insets(8.0, 24.0, 24.0, 24.0))

        cancelButton.onClick {
            onCancelClicked()
        }

        positiveButton.onClick {
            onPositiveClicked()
        }

        // The order added here sets the vertical stacking of header, message and buttons.
        children.addAll(
            headerView,
            text,
            gridPane
        )
    }
}
