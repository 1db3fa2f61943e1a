/*
 * Builds the StateHandler for Koin from four collaborators resolved in the invoking scope: the
 * OAuth2 and Cognito helpers, the token store and the logging service.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.CognitoHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.TokenDataDao

internal object StateHandlerDefinition : (Scope, ParametersHolder) -> StateHandler {

    override fun invoke(scopeInstance: Scope, parameters: ParametersHolder): StateHandler {
        val oAuth2Helper = scopeInstance.get<OAuth2Helper>()
        val tokenDataDao = scopeInstance.get<TokenDataDao>()
        val logbackService = scopeInstance.get<LogbackService>()
        val cognitoHelper = scopeInstance.get<CognitoHelper>()
        // Every dependency is looked up before the constructor runs, so a missing registration
        // fails during this lookup rather than inside StateHandler.
        return StateHandler(oAuth2Helper, tokenDataDao, logbackService, cognitoHelper)
    }
}
