/*
 * Provides Koin with a DataPlatformEventsImpl whose only dependency is the AnalyticsLogger
 * resolved from the calling scope; a new instance is built on each invocation.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.desktopapp.dataplatform.DataPlatformEventsImpl

internal object DataPlatformEventsDefinition : (Scope, ParametersHolder) -> DataPlatformEventsImpl {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): DataPlatformEventsImpl {
        return DataPlatformEventsImpl(
            analyticsLogger = scope.get<AnalyticsLogger>()
        )
    }
}
