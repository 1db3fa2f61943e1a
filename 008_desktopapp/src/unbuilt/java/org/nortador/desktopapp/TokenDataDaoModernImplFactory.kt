package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import org.nortador.desktopapp.storage.modernimpl.TokenDataDaoModernImpl

internal object TokenDataDaoModernImplFactory :
    (Scope, ParametersHolder) -> TokenDataDaoModernImpl {

    /**
     * Tokens are stored through TokenCredentialsStore, while device data is backed by
     * PreferencesFileStorage.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): TokenDataDaoModernImpl {
        return TokenDataDaoModernImpl(
            scope.get<TokenCredentialsStore>()
        )
    }
}
