package org.nortador.core.analytics

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.nortador.dataplatform.EventBuilder

fun interface AnalyticsLogger {
    fun log(eventBuilder: EventBuilder)
}

/**
 * A logger of one kind of event, [eventTypeId], handing its events to [analyticsLogger].
 */
interface BaseAnalyticsLogger {
    val analyticsLogger: AnalyticsLogger
    val eventTypeId: String

    fun log(eventBuilder: EventBuilder) = analyticsLogger.log(eventBuilder)
}

/**
 * Fields added to every event that [DefaultAnalyticsLoggerImpl] logs.
 */
class AnalyticsContextState(initial: Map<String, Any> = emptyMap()) {
    val state: StateFlow<Map<String, Any>> = MutableStateFlow(initial)
}
