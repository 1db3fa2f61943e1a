/*
 * Wraps a Koin scope, an optional qualifier and an optional parameter definition into a
 * no-argument function that looks up ClientCore in that scope on every call.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore

class ClientCoreGetter(val scope : Scope, val qualifier : Qualifier?, val parameters : ParametersDefinition?) : () -> ClientCore {

    override fun invoke(): ClientCore {

        return scope.get(ClientCore::class, qualifier, parameters)

    }

}
