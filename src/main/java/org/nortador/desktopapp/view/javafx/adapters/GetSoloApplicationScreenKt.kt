/*
 * Converts JavaFX screens into ScreenInformation records built from each screen's bounds origin
 * and size, the form the screen configuration DAO stores and matches layouts by.
 */
@file:JvmName("GetSoloApplicationScreenKt")

package org.nortador.desktopapp.view.javafx.adapters

import javafx.stage.Screen
import org.nortador.desktopapp.storage.database.ScreenInformation

fun Collection<Screen>.toScreenInformation(): List<ScreenInformation> {
    return map { it.toScreenInformation() }
}

fun Screen.toScreenInformation(): ScreenInformation {
    return with(bounds) {
        ScreenInformation(
            x = minX,
            y = minY,
            w = width,
            h = height,
        )
    }
}
