/*
 * Supplies a Boolean binding that tells whether PreferencesMigrator.isMigrated holds for the
 * scope's "datadir" property.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator

internal object PreferencesMigratedFactory : (Scope, ParametersHolder) -> Boolean {
    override fun invoke(scope: Scope, params: ParametersHolder): Boolean {
        // The property is read only when this factory runs.
        return PreferencesMigrator.isMigrated(scope.getProperty("datadir"))
    }
}
