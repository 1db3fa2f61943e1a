package org.nortador.sharedui.annotations

import javafx.geometry.Point2D
import javafx.scene.input.MouseEvent

/**
 * Defines how one tool handles a mouse gesture. onDrag and onEnd also receive the initial point.
 */
interface PaintStrategy {
    fun onStart(event: MouseEvent)

    fun onDrag(event: MouseEvent, initial: Point2D)

    fun onEnd(event: MouseEvent, initial: Point2D)
}
