package org.nortador.sharedui.utils

/**
 * Analytics of the spotlight (screen search) overlay.
 */
interface SpotlightEvents {
    fun trackSpotlightVisibility(visibility: DrawableOverlayEvents.Visibility)

    fun trackSpotlightAction(action: DrawableOverlayEvents.Action)

    fun trackSpotlightPermissionError()

    fun trackSpotlightStartError()
}
