/*
 * Builds an ExtendedTimersAdapter from a Koin scope, resolving both constructor dependencies by
 * their parameter types; any parameters passed to invoke are ignored.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.extendedtimers.ExtendedTimersAdapter

class ExtendedTimersAdapterFactory : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any {
        return ExtendedTimersAdapter(
            /* extendedTimersBL = */ scope.get(),
            /* localizationService = */ scope.get(),
        )
    }
}
