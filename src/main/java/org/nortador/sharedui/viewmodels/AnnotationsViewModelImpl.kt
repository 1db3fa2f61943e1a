/*
 * Shows and hides an annotations overlay and forwards drawing commands to the UI. Visibility is
 * held in a state flow, copied to the overlay state and reported through the annotations events as
 * OPEN or CLOSE. Undo, redo, clear, colour and tool changes change no state here; each is emitted
 * as a one-off event in a coroutine on the view model scope.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.nortador.sharedui.annotations.AnnotationsOverlayState
import org.nortador.sharedui.utils.AnnotationsEvents
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.utils.DrawableOverlayEvents
import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor
import org.nortador.sharedui.viewmodels.usecases.AnnotationTool

class AnnotationsViewModelImpl(
    private val annotationsEvents: AnnotationsEvents,
    private val annotationsOverlayState: AnnotationsOverlayState,
    viewModelScope: CoroutineScope
) : BaseViewModelImpl(viewModelScope), AnnotationsViewModel {

    private val _annotationsState = MutableStateFlow(
        AnnotationsState(visible = false)
    )

    override val annotationsState = _annotationsState.asStateFlow()

    /**
     * With no replay or buffer, each emit suspends until current collectors take the event, and an
     * event emitted while nothing collects is dropped.
     */
    private val _triggerEvent = MutableSharedFlow<AnnotationsUIEvent>()

    override val triggerEvent = _triggerEvent.asSharedFlow()

    override fun showAnnotations() {
        // OPEN is tracked on every call, even when the overlay is already visible.
        annotationsEvents.trackAnnotationsVisibility(DrawableOverlayEvents.Visibility.OPEN)
        _annotationsState.update { it.copy(visible = true) }
        annotationsOverlayState.setVisibility(true)
    }

    override fun hideAnnotations() = internalHideAnnotations()

    override fun undoAnnotations() {
        viewModelScope.launch {
            _triggerEvent.emit(AnnotationsUIEvent.Undo)
        }
    }

    override fun redoAnnotations() {
        viewModelScope.launch {
            _triggerEvent.emit(AnnotationsUIEvent.Redo)
        }
    }

    override fun clearAnnotations() {
        viewModelScope.launch {
            _triggerEvent.emit(AnnotationsUIEvent.Clear(explicit = true))
        }
    }

    override fun changeColor(color: AnnotationPenColor) {
        viewModelScope.launch {
            _triggerEvent.emit(AnnotationsUIEvent.ChangeColor(color))
        }
    }

    override fun changeTool(tool: AnnotationTool) {
        viewModelScope.launch {
            _triggerEvent.emit(AnnotationsUIEvent.ChangeTool(tool))
        }
    }

    /**
     * Cancelling a show and clicking close take the same hide path as hideAnnotations.
     */
    override fun onShowCanceled() = internalHideAnnotations()

    override fun onCloseClicked() = internalHideAnnotations()

    private fun internalHideAnnotations() {
        // CLOSE is tracked only when the overlay was visible, so repeated hides track it once;
        // this check must run before the update below sets visible to false.
        if (_annotationsState.value.visible) {
            annotationsEvents.trackAnnotationsVisibility(DrawableOverlayEvents.Visibility.CLOSE)
        }
        viewModelScope.launch {
            // A hide also asks the UI to clear, but with explicit false, unlike clearAnnotations.
            _triggerEvent.emit(AnnotationsUIEvent.Clear(explicit = false))
        }
        _annotationsState.update { it.copy(visible = false) }
        annotationsOverlayState.setVisibility(false)
    }
}
