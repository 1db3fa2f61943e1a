/*
 * Builds PreferencesFileStorage from the "datadir" Koin property; no default value is given, so
 * resolution fails if that property is missing.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

internal object PreferencesFileStorageDefinition : (Scope, ParametersHolder) -> PreferencesFileStorage {
    override fun invoke(scope: Scope, holder: ParametersHolder): PreferencesFileStorage {
        return PreferencesFileStorage(scope.getProperty("datadir"))
    }
}
