/*
 * Builds a new InstantHelper from the StageConfig in the given scope on each call and ignores the
 * parameters.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.InstantHelper

object InstantHelperSingle : Function2<Scope, ParametersHolder, InstantHelper> {
    override fun invoke(scope: Scope, params: ParametersHolder): InstantHelper {
        return InstantHelper(scope.get<StageConfig>())
    }
}
