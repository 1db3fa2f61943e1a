/*
 * Koin definition that creates a new TimersResourceProvider on each call; whether one instance is
 * shared depends on its registration.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.extendedtimers.TimersResourceProvider

class TimersResourceProviderDefinition : Function2<Scope, ParametersHolder, Any> {

    override fun invoke(scope: Scope, it: ParametersHolder): Any = TimersResourceProvider()
}
