/*
 * Defines the app's colors, mostly as hex strings converted with toColor and a few as ready-made
 * Color objects.
 */
package org.nortador.sharedui.res

import javafx.scene.paint.Color

@Suppress("ConstPropertyName")
object Colors{
    //Colors
    const val whiteColor = "#FFFFFF"
    const val xioBallColor = "#FF7D00"
    const val xioBallRingColor = "#FFFFFF"
    const val xioBallWarningBadge = "#D84727"
    const val optionFocusedColor = "#EBE898"
    /**
     * White at 24% opacity. The next two are white at 20% and 60%.
     */
    val white24Color = Color(1.0, 1.0, 1.0, 0.24)
    val white20Color = Color(1.0, 1.0, 1.0, 0.2)
    val white60Color = Color(1.0, 1.0, 1.0, 0.6)
    const val sapphire72 = "#001234a4"
}

fun String.toColor(): Color = Color.web(this)

/**
 * Java callers see this function as colorOf.
 */
@JvmName("colorOf")
fun toColor(hex: String): Color = hex.toColor()
