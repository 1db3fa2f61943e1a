package org.nortador.sharedui.fxviews.utils

import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.StackPane

/**
 * A fixed-size box with an image centred in it, so the whole box takes the clicks.
 */
class ImageContainer(width: Double, height: Double, image: Image) : StackPane(ImageView(image)) {
    init {
        setPrefSize(width, height)
        setMinSize(width, height)
        setMaxSize(width, height)
    }
}
