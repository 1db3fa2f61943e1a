package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.nortador.sharedui.annotations.DrawableOverlayListener
import org.nortador.sharedui.utils.BaseViewModel
import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor
import org.nortador.sharedui.viewmodels.usecases.AnnotationTool

data class AnnotationsState(val visible: Boolean)

/** What the annotations overlay has to do; [Clear.explicit] is true when the user asked for it. */
sealed interface AnnotationsUIEvent {
    data object Undo : AnnotationsUIEvent
    data object Redo : AnnotationsUIEvent
    data class Clear(val explicit: Boolean) : AnnotationsUIEvent
    data class ChangeColor(val color: AnnotationPenColor) : AnnotationsUIEvent
    data class ChangeTool(val tool: AnnotationTool) : AnnotationsUIEvent
}

interface AnnotationsViewModel : BaseViewModel, DrawableOverlayListener {
    val annotationsState: StateFlow<AnnotationsState>
    val triggerEvent: SharedFlow<AnnotationsUIEvent>
    fun showAnnotations()
    fun hideAnnotations()
    fun undoAnnotations()
    fun redoAnnotations()
    fun clearAnnotations()
    fun changeColor(color: AnnotationPenColor)
    fun changeTool(tool: AnnotationTool)
}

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
