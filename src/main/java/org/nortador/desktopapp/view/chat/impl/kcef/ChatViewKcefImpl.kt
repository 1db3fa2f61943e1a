package org.nortador.desktopapp.view.chat.impl.kcef

import javax.swing.JFrame
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState

/**
 * Set size and location of a JFrame according to the current screen state
 */
internal fun JFrame.setSizeAndLocation(currentScreenState: CurrentScreenState) {
    val currentScreenBounds = currentScreenState.getCurrentScreenVisualBounds()

    //  get the width and the height of the frame which takes 80% of the ScreenSize
    val width = (currentScreenBounds.width) * 0.8
    // For a 1920x1080 screen the frame is 1536x864, at x = minX + 192 and y = minY + 72.
    val height = (currentScreenBounds.height) * 0.8

    //  get the location for the chat display (centered horizontally, 1/3 of the free space above it vertically)
    val x = currentScreenBounds.minX + (currentScreenBounds.width - width) * 1f / 2
    val y = currentScreenBounds.minY + (currentScreenBounds.height - height) * 1f / 3

    // pack() makes the frame displayable and lays it out; the size set afterwards overrides the
    // packed size, so this order matters.
    pack()
    //  resize the frame to the right size
    setSize(width.toInt(), height.toInt())
    //  move the frame to the right location
    setLocation(x.toInt(), y.toInt())
}
