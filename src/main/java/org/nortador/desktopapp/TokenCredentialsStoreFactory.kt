/*
 * Obtains the TokenCredentialsStore through getTokenCredentialsStore rather than a constructor,
 * passing one dependency that the scope resolves by its inferred parameter type.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import org.nortador.desktopapp.storage.credentials.getTokenCredentialsStore

internal object TokenCredentialsStoreFactory : (Scope, ParametersHolder) -> TokenCredentialsStore {
    override fun invoke(scope: Scope, params: ParametersHolder): TokenCredentialsStore {
        return getTokenCredentialsStore(
            scope.get()
        )
    }
}
