package org.nortador.sharedui.utils

/**
 * Lets the spotlight overlay report through [SpotlightEvents]. The spotlight tracks its actions
 * only; its colour and tool choices are not tracked.
 */
class SpotlightToDrawableEventsAdapter(private val spotlightEvents: SpotlightEvents) : DrawableOverlayEvents {
    override fun trackAction(action: DrawableOverlayEvents.Action, explicit: Boolean) =
        spotlightEvents.trackSpotlightAction(action)

    override fun trackColor(color: String) = Unit

    override fun trackTool(tool: String) = Unit
}
