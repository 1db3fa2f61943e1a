package org.nortador.sharedui.utils

/**
 * Analytics of the annotations overlay: its drawing actions plus opening and closing.
 */
interface AnnotationsEvents : DrawableOverlayEvents {
    fun trackAnnotationsVisibility(visibility: DrawableOverlayEvents.Visibility)
}
