/*
 * Supplies the JVM's current default time zone as a ZoneId, read each time this definition is
 * invoked.
 */
package org.nortador.desktopapp

import java.time.ZoneId
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ZoneIdDefinition : (Scope, ParametersHolder) -> ZoneId {
    override fun invoke(scope: Scope, holder: ParametersHolder): ZoneId {
        return ZoneId.systemDefault()
    }
}
