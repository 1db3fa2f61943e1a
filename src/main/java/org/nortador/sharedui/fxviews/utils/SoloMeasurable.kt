package org.nortador.sharedui.fxviews.utils

import javafx.geometry.Rectangle2D
import javafx.scene.Node
import javafx.stage.Stage

/**
 * A view that computes the size it needs in the overlay, before layout has run.
 */
interface SoloMeasurable {
    val calculatedWidth: Double
    val calculatedHeight: Double
}

/** Width the node takes in the overlay; 0 while it is hidden. */
fun Node.calculateWidth(): Double = when {
    !isVisible -> 0.0
    this is SoloMeasurable -> calculatedWidth
    else -> prefWidth(-1.0)
}

@JvmName("nodeWidth")
fun calculateWidth(node: Node): Double = node.calculateWidth()

/** Height the node takes in the overlay plus [margin]; 0 while it is hidden. */
fun Node.calculateHeight(margin: Double = 0.0): Double = when {
    !isVisible -> 0.0
    this is SoloMeasurable -> calculatedHeight + margin
    else -> prefHeight(-1.0) + margin
}

fun Stage.setCoordinates(bounds: Rectangle2D) = setCoordinatesImmediately(bounds)

/** Right-aligns the stage at the top of [bounds], clamped to minX when it is wider than the bounds. */
fun Stage.setCoordinatesImmediately(bounds: Rectangle2D) {
    x = (bounds.maxX - width).coerceAtLeast(bounds.minX)
    y = bounds.minY
}
