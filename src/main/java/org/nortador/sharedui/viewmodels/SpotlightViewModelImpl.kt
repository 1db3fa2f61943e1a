/*
 * Keeps the spotlight's visibility in a StateFlow that starts hidden, copies every change into
 * SpotlightOverlayState, and reports opening and closing through SpotlightEvents. Hide, close and
 * cancel all go through one private path. Undo is pushed as a one-off SpotlightUIEvent on a
 * SharedFlow.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.nortador.sharedui.screenselection.SpotlightOverlayState
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.utils.DrawableOverlayEvents
import org.nortador.sharedui.utils.SpotlightEvents

class SpotlightViewModelImpl(private val events: SpotlightEvents, private val state: SpotlightOverlayState, viewModelScope: CoroutineScope) : BaseViewModelImpl(viewModelScope), SpotlightViewModel {

    private val _spotlightState = MutableStateFlow(
        SpotlightState(visible = false)
    )
    override val spotlightState: StateFlow<SpotlightState> = _spotlightState.asStateFlow()

    /**
     * Created with no replay or buffer, so an Undo emitted while nothing collects is lost, and
     * emit suspends until the current collectors have taken it.
     */
    private val _triggerEvent = MutableSharedFlow<SpotlightUIEvent>()
    override val triggerEvent: SharedFlow<SpotlightUIEvent> = _triggerEvent.asSharedFlow()

    override fun showSpotlight() {
        // OPEN is tracked on every call, even when the spotlight is already visible.
        events.trackSpotlightVisibility(DrawableOverlayEvents.Visibility.OPEN)
        _spotlightState.update {
            it.copy(visible = true)
        }
        state.setVisibility(true)

    }

    override fun hideSpotlight() {
        internalHideSpotlight()
    }

    override fun undoSpotlight() {
        viewModelScope.launch {
            _triggerEvent.emit(SpotlightUIEvent.Undo)
        }
    }

    override fun onCloseClicked() {
        internalHideSpotlight()
    }

    override fun onShowCanceled() = internalHideSpotlight()

    private fun internalHideSpotlight() {

        // Checked before the update, so CLOSE is tracked only on a real change from visible to
        // hidden. Repeated hides report nothing but still reset both states.
        if (_spotlightState.value.visible) {
            events.trackSpotlightVisibility(DrawableOverlayEvents.Visibility.CLOSE)
        }

        _spotlightState.update {
            it.copy(visible = false)
        }
        state.setVisibility(false)
    }
}
