package org.nortador.sharedui.annotations

/**
 * Listener for DrawableOverlay
 */
interface DrawableOverlayListener {
    /**
     * Called when close button clicked
     */
    fun onCloseClicked()

    /** The overlay could not be shown, or the user left it before it was used. */
    fun onShowCanceled()
}
