/*
 * Builds the default analytics logger from the fixed string "DesktopApp" and the
 * AnalyticsContextState in the Koin scope, such as one made by AnalyticsContextStateDefinition.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.analytics.AnalyticsContextState
import org.nortador.core.analytics.DefaultAnalyticsLoggerImpl

internal object DefaultAnalyticsLoggerDefinition : (Scope, ParametersHolder) -> DefaultAnalyticsLoggerImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DefaultAnalyticsLoggerImpl {
        return DefaultAnalyticsLoggerImpl("DesktopApp", scope.get<AnalyticsContextState>())
    }
}
