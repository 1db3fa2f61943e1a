package org.nortador.sharedui.search

import javafx.stage.Screen
import org.nortador.sharedui.annotations.DrawingState

/**
 * An area of a screen, each value a fraction (0 to 1) of the screen's width or height.
 */
data class PercentageRect(val x: Double, val y: Double, val w: Double, val h: Double)

/**
 * The selection's bounds as a part of [screen]. The overlay covers the screen's visual bounds, so
 * the offset of those within the whole screen is added.
 */
fun DrawingState.toPercentageRect(screen: Screen): PercentageRect {
    val bounds = screen.bounds
    val overlay = screen.visualBounds
    val rect = toRectangle2D()
    return PercentageRect(
        (overlay.minX - bounds.minX + rect.minX) / bounds.width,
        (overlay.minY - bounds.minY + rect.minY) / bounds.height,
        rect.width / bounds.width,
        rect.height / bounds.height
    )
}
