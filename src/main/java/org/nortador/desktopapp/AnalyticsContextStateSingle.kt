/*
 * Creates a new AnalyticsContextState on every call, using neither the scope nor the parameters,
 * so sharing depends on registration.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.analytics.AnalyticsContextState

object AnalyticsContextStateSingle : Function2<Scope, ParametersHolder, AnalyticsContextState> {
    override fun invoke(scope: Scope, params: ParametersHolder): AnalyticsContextState {
        return AnalyticsContextState()
    }
}
