/*
 * Builds an ExtendedTimersAdapter for a Koin definition, resolving the timers business logic and
 * the localization service from the given scope. Parameters passed at lookup are ignored.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.extendedtimers.ExtendedTimersAdapter
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.timers.domain.ExtendedTimersBL

class ExtendedTimersAdapterFactory : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, it: ParametersHolder): Any {
        val timers = scope.get<ExtendedTimersBL>()
        val localizationService = scope.get<LocalizationService>()
        // The return type is Any, so callers receive the adapter untyped and rely on the
        // definition's declared type.
        return ExtendedTimersAdapter(timers, localizationService)
    }
}
