/*
 * Koin definition that creates a ReminderAgent with no arguments, reading nothing from the scope
 * or the parameters.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.ReminderAgent

internal object ReminderAgentDefinition : (Scope, ParametersHolder) -> ReminderAgent {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ReminderAgent {
        return ReminderAgent()
    }
}
