/*
 * Returns a new GetHostName on every call, needing nothing from the Koin scope or its parameters.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.device.GetHostName

internal object GetHostNameFactory : (Scope, ParametersHolder) -> GetHostName {
    override fun invoke(koinScope: Scope, params: ParametersHolder): GetHostName {
        return GetHostName()
    }
}
