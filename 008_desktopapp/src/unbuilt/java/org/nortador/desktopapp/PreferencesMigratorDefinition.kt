/*
 * Builds a PreferencesMigrator from the "datadir" Koin property; no default is given, so
 * resolution fails if that property is unset.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator

internal object PreferencesMigratorDefinition : (Scope, ParametersHolder) -> PreferencesMigrator {
    override fun invoke(scope: Scope, holder: ParametersHolder): PreferencesMigrator {
        return PreferencesMigrator(scope.getProperty("datadir"))
    }
}
