/*
 * Assembles a RefreshTokenProviderImpl from the token store, OAuth2 helper, state handler and
 * InstantHelper, all resolved from the scope. Being internal, it can only be registered from
 * within this module.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.impl.RefreshTokenProviderImpl
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.TokenDataDao

internal object RefreshTokenProviderSingle : Function2<Scope, ParametersHolder, RefreshTokenProviderImpl> {
    override fun invoke(scope: Scope, params: ParametersHolder): RefreshTokenProviderImpl {
        return RefreshTokenProviderImpl(scope.get<TokenDataDao>(), scope.get<OAuth2Helper>(), scope.get<StateHandler>(), scope.get<InstantHelper>())
    }
}
