/*
 * Builds a full-size overlay holding a centered card that asks whether to hide the tutorial for
 * good or be reminded later. The card consumes every click on itself, so only clicks on the bare
 * overlay count as outside clicks; those call onOutsideClicked once. The two buttons only forward
 * to the callbacks given to the constructor, and the overlay never removes itself from its parent.
 */
package org.nortador.sharedui.fxviews.ftue

import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.utils.onClick

internal class FtueClosePopup(
    onNotShowAgainClicked: () -> Unit,
    onRemindMeLaterClicked: () -> Unit,
    onOutsideClicked: () -> Unit
) : StackPane() {

    private val popup = ClosePopup(onNotShowAgainClicked, onRemindMeLaterClicked)

    init {
        styleClass.add("ftue-close-popup-pane")
        // Side margins of 24 keep the card off the overlay's left and right edges, while the
        // alignment below centers it vertically.
        setMargin(popup, Insets(0.0, 24.0, 0.0, 24.0))
        StackPane.setAlignment(popup, Pos.CENTER)

        // A click that reaches this pane unconsumed landed outside the card, so it fires
        // onOutsideClicked and is consumed so no ancestor handles it again.
        onMouseClicked = EventHandler {
            if (!it.isConsumed) {
                onOutsideClicked()
                it.consume()
            }
        }

        children.add(popup)
    }

    /**
     * The card pins its height to 280 through both pref and max, so the surrounding StackPane
     * cannot stretch it to the overlay's full height.
     */
    private class ClosePopup(
        private val onNotShowAgainClicked: () -> Unit,
        private val onRemindMeLaterClicked: () -> Unit,
    ) : VBox() {

        init {
            styleClass.add("ftue-close-popup")
            prefHeight = 280.0
            maxHeight = 280.0
            padding = Insets(24.0)

            // The image is decoded at 28 by 28 with ratio kept and smoothing on, and the view is
            // fitted to that same size.
            val ftueIcon =
                ImageView(Image(ImageResources.icExplore, 28.0, 28.0, true, true))
                    .apply {
                        fitHeight = 28.0
                        fitWidth = 28.0
                        isPreserveRatio = true
                        isCache = true
                    }
            // Wrapping the icon in an HBox, which the VBox stretches to full width, keeps it at
            // the left even though the card centers its children.
            val hBox = HBox().apply { children.add(ftueIcon) }
            setMargin(hBox, Insets(0.0, 0.0, 8.0, 0.0))

            val titleLabel = Label().apply {
                styleClass.add("label-ftue-close-popup-title")
                // An unbounded max width lets the card stretch the label across its width, so its
                // text stays left instead of being centered.
                maxWidth = Double.MAX_VALUE
                textAlignment = TextAlignment.LEFT
                text = "We’re here if you need us."
            }
            setMargin(titleLabel, Insets(0.0, 0.0, 4.0, 0.0))

            val detail = Label().apply {
                text = "Find us under the Explore icon."
                maxWidth = Double.MAX_VALUE
                textAlignment = TextAlignment.LEFT
                styleClass.add("label-ftue-close-popup-detail")
            }
            setMargin(detail, Insets(0.0, 0.0, 24.0, 0.0))

            // Children order puts this button above the don't-show-again one, and the 10 bottom
            // margin is the gap between them.
            val buttonRemindMeLater = RoundedOutlineFTUEButton("Remind me later")
            buttonRemindMeLater.onClick(onRemindMeLaterClicked)
            setMargin(buttonRemindMeLater, Insets(0.0, 0.0, 10.0, 0.0))

            val buttonNotShowAgain = RoundedOutlineFTUEButton("Don't show again")
            buttonNotShowAgain.onClick(onNotShowAgainClicked)

            alignment = Pos.CENTER

            // Consuming clicks on the card, its padding and gaps included, stops them from
            // reaching the overlay's outside-click handler.
            onMouseClicked = EventHandler {
                if (!it.isConsumed) {
                    it.consume()
                }
            }

            children.addAll(hBox, titleLabel, detail, buttonRemindMeLater, buttonNotShowAgain)
        }

    }

}
