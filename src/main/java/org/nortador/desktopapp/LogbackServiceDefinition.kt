/*
 * Creates a LogbackService with no arguments; nothing is read from the scope or from the passed
 * parameters.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.log.LogbackService

internal object LogbackServiceDefinition : (Scope, ParametersHolder) -> LogbackService {
    override fun invoke(scope: Scope, holder: ParametersHolder): LogbackService {
        return LogbackService()
    }
}
