package org.nortador.sharedui.annotations

import kotlinx.coroutines.flow.StateFlow

/**
 * Whether the annotations overlay is on screen, shared with the parts of the app that react to it.
 */
interface AnnotationsOverlayState {
    fun isVisible(): StateFlow<Boolean>
    fun setVisibility(visible: Boolean)
}
