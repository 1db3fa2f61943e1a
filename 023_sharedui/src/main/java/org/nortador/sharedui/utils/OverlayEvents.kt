package org.nortador.sharedui.utils

/**
 * Usage tracking of the drawing overlays (annotations and spotlight).
 */
interface DrawableOverlayEvents {
    enum class Visibility { OPEN, CLOSE }
    enum class Action { UNDO, REDO, CLEAR, CANCEL }
}

interface AnnotationsEvents {
    enum class Action { UNDO, REDO, CLEAR }

    fun trackAnnotationsVisibility(visibility: DrawableOverlayEvents.Visibility)
    fun trackAnnotationsAction(action: Action, explicit: Boolean = false)
    fun trackAnnotationsColor(color: String)
    fun trackAnnotationsTool(tool: String)
}

interface SpotlightEvents {
    fun trackSpotlightVisibility(visibility: DrawableOverlayEvents.Visibility)
    fun trackSpotlightAction(action: DrawableOverlayEvents.Action)
    fun trackSpotlightSearch()
    fun trackSpotlightPermissionError()
    fun trackSpotlightStartError()
}
