package org.nortador.desktopapp.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.nortador.sharedui.annotations.AnnotationsOverlayState
import org.nortador.sharedui.screenselection.SpotlightOverlayState

/**
 * Whether the annotations overlay is shown; hidden at start.
 */
class AnnotationsOverlayStateImpl : AnnotationsOverlayState {
    private val visible = MutableStateFlow(false)
    override val isVisible: StateFlow<Boolean> = visible.asStateFlow()
    override fun setVisibility(visible: Boolean) {
        this.visible.value = visible
    }
}

/**
 * Whether the spotlight overlay is shown; hidden at start.
 */
class SpotlightOverlayStateImpl : SpotlightOverlayState {
    private val visible = MutableStateFlow(false)
    override val isVisible: StateFlow<Boolean> = visible.asStateFlow()
    override fun setVisibility(visible: Boolean) {
        this.visible.value = visible
    }
}
