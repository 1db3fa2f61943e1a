/*
 * Renders the captured screen bounds as a label through Rectangle2D's own toString.
 */
package org.nortador.sharedui

import javafx.geometry.Rectangle2D

private data class FtueScreenBoundsLabel(private val primaryScreenBounds: Rectangle2D) : () -> String? {
    override fun invoke(): String? = "screenBounds: $primaryScreenBounds"
}
