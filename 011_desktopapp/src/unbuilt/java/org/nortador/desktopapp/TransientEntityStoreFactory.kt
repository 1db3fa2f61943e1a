/*
 * Opens the entity store through initDatabase, passing the "datadir" property and one further
 * dependency that the scope resolves by its inferred type.
 */
package org.nortador.desktopapp

import jetbrains.exodus.database.TransientEntityStore
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.impl.initDatabase

internal object TransientEntityStoreFactory : (Scope, ParametersHolder) -> TransientEntityStore {
    override fun invoke(scope: Scope, params: ParametersHolder): TransientEntityStore {
        // Every invocation of this factory runs initDatabase again.
        return initDatabase(
            scope.getProperty("datadir"),
            scope.get()
        )
    }
}
