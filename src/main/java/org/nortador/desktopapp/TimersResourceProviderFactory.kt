/*
 * Returns a new TimersResourceProvider each time it is called; the scope and parameters are unused
 * because the constructor takes no arguments.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.extendedtimers.TimersResourceProvider

class TimersResourceProviderFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any {
        return TimersResourceProvider()
    }
}
