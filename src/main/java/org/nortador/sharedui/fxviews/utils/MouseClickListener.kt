package org.nortador.sharedui.fxviews.utils

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javafx.application.Platform

/**
 * AWT mouse listener that runs its callbacks on the JavaFX thread: [onPrimaryClick] for the left
 * button, [onSecondaryClick] for the others.
 */
class MouseClickListener(
    private val onPrimaryClick: () -> Unit,
    private val onSecondaryClick: () -> Unit,
) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        Platform.runLater(if (e.button == MouseEvent.BUTTON1) onPrimaryClick else onSecondaryClick)
    }
}
