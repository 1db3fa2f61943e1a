/*
 * Opens SqliteDatabase with the "datadir" Koin property as its argument; without a default, a
 * missing property makes resolution fail.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.modernimpl.SqliteDatabase

internal object SqliteDatabaseDefinition : (Scope, ParametersHolder) -> SqliteDatabase {
    override fun invoke(scope: Scope, holder: ParametersHolder): SqliteDatabase {
        return SqliteDatabase(scope.getProperty("datadir"))
    }
}
