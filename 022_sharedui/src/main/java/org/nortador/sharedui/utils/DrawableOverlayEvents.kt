package org.nortador.sharedui.utils

/**
 * Analytics of a drawing overlay (annotations or spotlight).
 */
interface DrawableOverlayEvents {
    enum class Visibility { OPEN, CLOSE }

    enum class Action { UNDO, REDO, CLEAR, CANCEL }

    /**
     * [explicit] is false when the overlay acts on its own, e.g. clearing after a screen change.
     */
    fun trackAction(action: Action, explicit: Boolean = true)

    fun trackColor(color: String)

    fun trackTool(tool: String)
}
