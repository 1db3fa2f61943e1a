/*
 * Behaves like ClientCoreGetter. Each call resolves ClientCore from the stored scope, using the
 * qualifier and parameters, either of which may be null.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore

class ClientCoreGetterAlt(val scope : Scope, val qualifier : Qualifier?, val parameters : ParametersDefinition?) : () -> ClientCore {

    override fun invoke(): ClientCore {

        return scope.get(ClientCore::class, qualifier, parameters)

    }

}
