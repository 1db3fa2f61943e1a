/*
 * Koin definition that builds DataPlatformEventsImpl, resolving its AnalyticsLogger dependency
 * from the same Koin scope.
 */
package org.nortador.desktopapp

import org.koin.core.definition.Definition
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.desktopapp.dataplatform.DataPlatformEventsImpl

private val DataPlatformEventsDefinition: Definition<DataPlatformEventsImpl> = {
    DataPlatformEventsImpl(get<AnalyticsLogger>())
}
