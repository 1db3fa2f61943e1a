/*
 * Builds a fresh QuestionRequestIds with no arguments on every call; neither the scope nor the
 * parameters are read.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIds

internal object QuestionRequestIdsFactory : (Scope, ParametersHolder) -> QuestionRequestIds {
    override fun invoke(scope: Scope, parameters: ParametersHolder): QuestionRequestIds {
        return QuestionRequestIds()
    }
}
