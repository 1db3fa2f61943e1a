package org.nortador.desktopapp.storage.database

/**
 * Position and size of one screen, in the units JavaFX reports for screen bounds.
 */
data class ScreenInformation(val x: Double, val y: Double, val w: Double, val h: Double)
