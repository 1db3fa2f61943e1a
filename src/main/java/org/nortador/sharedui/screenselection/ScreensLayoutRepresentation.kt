/*
 * One screen's box in canvas pixels, tagged with its list index and label.
 */
package org.nortador.sharedui.screenselection

data class ScreensLayoutRepresentation(
    val screenRepresentationIndex: Int,
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
    val text: String,
)
