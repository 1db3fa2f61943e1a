/*
 * Holds a screen's position, size and display text as immutable values.
 */
package org.nortador.sharedui.screenselection

data class ScreenRepresentation(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
    val text: String,
)
