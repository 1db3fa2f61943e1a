/*
 * Gets a TokenCredentialsStore from the getTokenCredentialsStore factory, passing it the "appname"
 * Koin property; the holder's parameters are ignored, and a missing property fails resolution.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import org.nortador.desktopapp.storage.credentials.getTokenCredentialsStore

internal object TokenCredentialsStoreDefinition : (Scope, ParametersHolder) -> TokenCredentialsStore {
    override fun invoke(scope: Scope, holder: ParametersHolder): TokenCredentialsStore {
        return getTokenCredentialsStore(scope.getProperty("appname"))
    }
}
