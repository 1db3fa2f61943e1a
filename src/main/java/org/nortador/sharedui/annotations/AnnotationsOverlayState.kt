package org.nortador.sharedui.annotations

import kotlinx.coroutines.flow.StateFlow

/**
 * Whether the annotations overlay is open, shared with the agents that report it in their context.
 */
interface AnnotationsOverlayState {
    val isVisible: StateFlow<Boolean>

    fun setVisibility(visible: Boolean)
}
