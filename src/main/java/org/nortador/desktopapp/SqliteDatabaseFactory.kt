/*
 * Creates the SqliteDatabase from the scope's "datadir" property, which it shares with
 * PreferencesFileStorageFactory.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.modernimpl.SqliteDatabase

internal object SqliteDatabaseFactory : (Scope, ParametersHolder) -> SqliteDatabase {
    override fun invoke(scope: Scope, params: ParametersHolder): SqliteDatabase {
        return SqliteDatabase(scope.getProperty("datadir"))
    }
}
