/*
 * Creates a ReminderAgent with no constructor arguments, independent of anything in the Koin
 * scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.ReminderAgent

private object ReminderAgentDefinition {
    operator fun invoke(scope: Scope, parameters: ParametersHolder) =
        ReminderAgent()
}
