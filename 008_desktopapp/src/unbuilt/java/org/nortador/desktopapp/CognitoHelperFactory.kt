/*
 * Constructs a CognitoHelper from the StageConfig resolved out of a Koin scope, which is its only
 * input.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.CognitoHelper

internal object CognitoHelperFactory :
    (Scope, ParametersHolder) -> CognitoHelper {
    /**
     * StageConfig comes from its unqualified binding, and Koin throws if none is registered.
     */
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder
    ): CognitoHelper = CognitoHelper(
        scope.get(
            clazz = StageConfig::class,
            qualifier = null,
            parameters = null
        )
    )
}
