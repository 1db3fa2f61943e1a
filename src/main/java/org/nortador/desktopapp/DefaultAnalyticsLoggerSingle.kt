/*
 * Creates a DefaultAnalyticsLoggerImpl tagged with the fixed name "DesktopApp" and the
 * AnalyticsContextState resolved from the scope; the parameters holder is unused.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.analytics.AnalyticsContextState
import org.nortador.core.analytics.DefaultAnalyticsLoggerImpl

object DefaultAnalyticsLoggerSingle : Function2<Scope, ParametersHolder, DefaultAnalyticsLoggerImpl> {
    override fun invoke(scope: Scope, params: ParametersHolder): DefaultAnalyticsLoggerImpl {
        return DefaultAnalyticsLoggerImpl("DesktopApp",scope.get<AnalyticsContextState>())
    }
}
