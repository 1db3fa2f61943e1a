/*
 * Builds a dialog header with two parts: a 55-high row that holds the title on the left and a
 * close icon on the right, and a one-pixel divider line below it. Clicking the icon calls the
 * onCloseClicked lambda passed to the constructor.
 */
package org.nortador.sharedui.fxviews.utils

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.res.toColor
import org.nortador.sharedui.utils.onClick

class DialogHeaderView(title: String = Strings.NORTADOR_ORIGIN,
                       onCloseClicked: () -> Unit) : VBox() {

    private val titleLabel = Label(title).apply {
        styleClass.add("popup-title")
    }
    private val iconClose = ImageView(
            Image(ImageResources.icCloseDialog, 24.0, 24.0, true, true)
    ).apply {
        fitHeight = 24.0
        fitWidth = 24.0
        isPreserveRatio = true
        isCache = true
        // Pick on bounds lets clicks on transparent pixels inside the icon's box count as hits.
        isPickOnBounds = true
    }

    init {
        children.addAll(HBox().apply {
            children.addAll(titleLabel, Region(), iconClose)
            prefHeight = 55.0
            HBox.setMargin(titleLabel, Insets(0.0, 0.0, 0.0, 24.0))
            // children[1] is the empty Region placed between the title and the icon. Letting it
            // grow pushes the icon to the far right, so this index depends on the addAll order
            // just above.
            HBox.setHgrow(children[1], Priority.ALWAYS)
            HBox.setMargin(iconClose, Insets(0.0, 24.0, 0.0, 0.0))
            alignment = Pos.CENTER_LEFT
        }, Pane().apply {
            prefHeight = 1.0
            // The fill is inset 24 on each side to match the 24 margins of the title and the icon,
            // so the divider spans only between them.
            background = Background(BackgroundFill(toColor("#DADFE2"), CornerRadii(0.0),
                    Insets(0.0, 24.0, 0.0, 24.0)))
        })
        iconClose.onClick { onCloseClicked() }
    }
}
