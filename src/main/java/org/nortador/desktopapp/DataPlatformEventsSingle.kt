/*
 * Wraps the AnalyticsLogger resolved from the scope in a new DataPlatformEventsImpl, so an
 * AnalyticsLogger binding must exist in that scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.desktopapp.dataplatform.DataPlatformEventsImpl

object DataPlatformEventsSingle : Function2<Scope, ParametersHolder, DataPlatformEventsImpl> {
    override fun invoke(scope: Scope, params: ParametersHolder): DataPlatformEventsImpl {
        return DataPlatformEventsImpl(scope.get<AnalyticsLogger>())
    }
}
