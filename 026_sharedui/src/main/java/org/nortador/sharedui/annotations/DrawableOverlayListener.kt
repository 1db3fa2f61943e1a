package org.nortador.sharedui.annotations

/**
 * Listener for DrawableOverlay
 */
interface DrawableOverlayListener {
    /**
     * Called when close button clicked
     */
    fun onCloseClicked()

    /**
     * Called when the overlay could not be shown
     */
    fun onShowCanceled()
}
