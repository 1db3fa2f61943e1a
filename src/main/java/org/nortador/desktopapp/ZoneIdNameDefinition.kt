/*
 * Supplies the id string, such as "Europe/Paris", of whatever ZoneId is bound in the same Koin
 * scope.
 */
package org.nortador.desktopapp

import java.time.ZoneId
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ZoneIdNameDefinition : (Scope, ParametersHolder) -> String {
    override fun invoke(scope: Scope, holder: ParametersHolder): String {
        return scope.get<ZoneId>().id
    }
}
