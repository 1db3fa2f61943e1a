/*
 * Creates a fresh AnalyticsContextState with no dependencies. DefaultAnalyticsLoggerDefinition
 * resolves this type from the scope to build its logger.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.analytics.AnalyticsContextState

internal object AnalyticsContextStateDefinition : (Scope, ParametersHolder) -> AnalyticsContextState {
    override fun invoke(scope: Scope, parameters: ParametersHolder): AnalyticsContextState {
        return AnalyticsContextState()
    }
}
