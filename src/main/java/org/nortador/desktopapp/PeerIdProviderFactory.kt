/*
 * Builds PeerIdProviderImpl from one dependency, which the scope resolves by the constructor's
 * parameter type with no qualifier.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.peer.impl.PeerIdProviderImpl

internal object PeerIdProviderFactory : (Scope, ParametersHolder) -> PeerIdProviderImpl {
    override fun invoke(scope: Scope, params: ParametersHolder): PeerIdProviderImpl {
        return PeerIdProviderImpl(scope.get())
    }
}
