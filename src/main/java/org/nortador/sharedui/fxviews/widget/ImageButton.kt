package org.nortador.sharedui.fxviews.widget

import javafx.scene.control.Button
import javafx.scene.image.Image
import javafx.scene.image.ImageView

/** A flat button that shows only [image]. */
open class ImageButton(image: Image) : Button(null, ImageView(image)) {
    init {
        styleClass += "close-button"
        isFocusTraversable = true
    }
}
