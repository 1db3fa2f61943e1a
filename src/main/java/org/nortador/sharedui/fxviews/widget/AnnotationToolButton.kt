package org.nortador.sharedui.fxviews.widget

import javafx.scene.Cursor
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.StackPane

/**
 * An icon button of the drawing controls (undo, redo, clear, close).
 */
class AnnotationToolButton(icon: Image) : StackPane(ImageView(icon)) {
    init {
        cursor = Cursor.HAND
    }
}
