package org.nortador.solouihelper

interface ScreenCaptureHelper {
    /** Captures the rectangle of [screen] and returns the path of the image file. */
    fun capture(screen: Screen, x: Int, y: Int, w: Int, h: Int): String

    fun listScreens(): List<Screen>
}

class ScreenCaptureException : Exception("Screen capture failed")
