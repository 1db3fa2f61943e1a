package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.nortador.sharedui.annotations.DrawableOverlayListener
import org.nortador.sharedui.utils.BaseViewModel

data class SpotlightState(val visible: Boolean)

sealed interface SpotlightUIEvent {
    data object Undo : SpotlightUIEvent
}

interface SpotlightViewModel : BaseViewModel, DrawableOverlayListener {
    val spotlightState: StateFlow<SpotlightState>
    val triggerEvent: SharedFlow<SpotlightUIEvent>

    fun showSpotlight()
    fun hideSpotlight()
    fun undoSpotlight()
}
