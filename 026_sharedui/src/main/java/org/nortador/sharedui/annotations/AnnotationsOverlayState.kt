package org.nortador.sharedui.annotations

import kotlinx.coroutines.flow.StateFlow

interface AnnotationsOverlayState {

    fun isVisible(): StateFlow<Boolean>

    fun setVisibility(visible: Boolean)

}
