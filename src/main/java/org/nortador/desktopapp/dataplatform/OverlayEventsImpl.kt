package org.nortador.desktopapp.dataplatform

import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.sharedui.utils.AnnotationsEvents
import org.nortador.sharedui.utils.DrawableOverlayEvents
import org.nortador.sharedui.utils.SpotlightEvents

/**
 * Usage of the annotations and spotlight overlays as analytics events, one event per call.
 */
class OverlayEventsImpl(
    private val analyticsLogger: AnalyticsLogger,
) : AnnotationsEvents, SpotlightEvents {
    private fun log(eventType: String, vararg fields: Pair<String, String>) = analyticsLogger.logEvent(eventType, *fields)

    override fun trackAnnotationsVisibility(visibility: DrawableOverlayEvents.Visibility) =
        log("annotations_visibility", "visibility" to visibility.name)

    override fun trackAction(action: DrawableOverlayEvents.Action, explicit: Boolean) =
        log("annotations_action", "action" to action.name, "explicit" to explicit.toString())

    override fun trackColor(color: String) = log("annotations_color", "color" to color)

    override fun trackTool(tool: String) = log("annotations_tool", "tool" to tool)

    override fun trackSpotlightVisibility(visibility: DrawableOverlayEvents.Visibility) =
        log("spotlight_visibility", "visibility" to visibility.name)

    override fun trackSpotlightAction(action: DrawableOverlayEvents.Action) = log("spotlight_action", "action" to action.name)

    override fun trackSpotlightSearch() = log("spotlight_search")

    override fun trackSpotlightPermissionError() = log("spotlight_permission_error")

    override fun trackSpotlightStartError() = log("spotlight_start_error")
}
