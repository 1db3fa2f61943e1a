package org.nortador.sharedui.search

import java.io.File
import javafx.stage.Screen

/**
 * Takes screenshots of a part of a screen. The area is given as fractions of the screen's size.
 */
interface ScreenCapture {
    fun isPermissionGranted(): Boolean

    fun capture(screen: Screen, x: Double, y: Double, w: Double, h: Double): File
}
