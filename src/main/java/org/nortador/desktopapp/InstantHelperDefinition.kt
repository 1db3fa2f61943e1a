/*
 * Creates an InstantHelper configured by the StageConfig found in the Koin scope; the definition
 * object holds no state, so every call returns a new helper.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.InstantHelper

internal object InstantHelperDefinition : (Scope, ParametersHolder) -> InstantHelper {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): InstantHelper {
        return InstantHelper(
            config = scope.get<StageConfig>()
        )
    }
}
