/*
 * Builds the refresh token provider from four scope dependencies: the token data DAO, the OAuth2
 * helper, the state handler and the instant helper.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.impl.RefreshTokenProviderImpl
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.TokenDataDao

internal object RefreshTokenProviderDefinition :
    (Scope, ParametersHolder) -> RefreshTokenProviderImpl {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): RefreshTokenProviderImpl {
        // Arguments are evaluated in parameter order, so a missing TokenDataDao fails first,
        // before the other three are looked up.
        return RefreshTokenProviderImpl(
            tokenDataDao = scope.get<TokenDataDao>(),
            oAuth2Helper = scope.get<OAuth2Helper>(),
            stateHandler = scope.get<StateHandler>(),
            instantHelper = scope.get<InstantHelper>()
        )
    }
}
