/*
 * Creates a PreferencesFileStorage from the scope's "datadir" property, the same key that the
 * SqliteDatabase and entity store factories read.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

internal object PreferencesFileStorageFactory : (Scope, ParametersHolder) -> PreferencesFileStorage {
    override fun invoke(scope: Scope, params: ParametersHolder): PreferencesFileStorage {
        return PreferencesFileStorage(scope.getProperty("datadir"))
    }
}
