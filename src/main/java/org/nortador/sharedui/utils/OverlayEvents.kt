package org.nortador.sharedui.utils

/**
 * Usage tracking of the drawing overlays (annotations and spotlight).
 */
interface DrawableOverlayEvents {
    enum class Visibility { OPEN, CLOSE }
    enum class Action { UNDO, REDO, CLEAR, CANCEL }

    /** [explicit] is false when the overlay acts on its own, e.g. clearing after a screen change. */
    fun trackAction(action: Action, explicit: Boolean = true)
    fun trackColor(color: String)
    fun trackTool(tool: String)
}

/** The annotations overlay tracks its drawing actions, colours and tools, and its opening and closing. */
interface AnnotationsEvents : DrawableOverlayEvents {
    fun trackAnnotationsVisibility(visibility: DrawableOverlayEvents.Visibility)
}

interface SpotlightEvents {
    fun trackSpotlightVisibility(visibility: DrawableOverlayEvents.Visibility)
    fun trackSpotlightAction(action: DrawableOverlayEvents.Action)
    fun trackSpotlightSearch()
    fun trackSpotlightPermissionError()
    fun trackSpotlightStartError()
}
