package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.nortador.sharedui.annotations.DrawableOverlayListener
import org.nortador.sharedui.utils.BaseViewModel
import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor
import org.nortador.sharedui.viewmodels.usecases.AnnotationTool

data class AnnotationsState(val visible: Boolean)

/**
 * Commands for the annotations overlay. [Clear.explicit] is false when the clear comes with hiding.
 */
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
