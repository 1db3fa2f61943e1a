package org.nortador.sharedui.utils

import javafx.geometry.Rectangle2D
import kotlin.math.min

/**
 * The overlay scale is the smaller of the height and width factors. For example, 1280x720
 * gives min(0.8, 0.8) = 0.8, and 1920x650 gives min(0.6, 1.0) = 0.6.
 */
fun calculateOverlayScaleFactor(bounds: Rectangle2D): Double {
    val hScaleFactor = calculateFtueScaleFactor(bounds.height)

    val wScaleFactor = when {
        // The width thresholds are inclusive (>=). The height thresholds in
        // calculateFtueScaleFactor are exclusive (>), so a height of exactly 900 gives 0.9.
        bounds.width >= 1500 -> 1.0
        bounds.width >= 1350 -> 0.9
        bounds.width >= 1200 -> 0.8
        bounds.width >= 1050 -> 0.7
        bounds.width >= 1000 -> 0.65
        else -> 0.5
    }

    return min(hScaleFactor, wScaleFactor)
}

fun calculateFtueScaleFactor(height: Double): Double {
    return when {
        height > 900 -> 1.0
        height > 800 -> 0.9
        height > 700 -> 0.8
        height > 600 -> 0.6
        else -> 0.4
    }
}
