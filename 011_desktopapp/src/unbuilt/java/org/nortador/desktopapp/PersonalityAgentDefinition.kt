/*
 * Koin definition lambda that builds a PersonalityAgent from a GetDateTimeUtterance and a REST
 * client. Both come from the scope, and the client's type is inferred from the constructor
 * parameter.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.PersonalityAgent
import org.nortador.desktopapp.personality.GetDateTimeUtterance

val PersonalityAgentDefinition: Scope.(ParametersHolder) -> PersonalityAgent = {
    PersonalityAgent(
        getDateTime = get<GetDateTimeUtterance>(),
        restClient = get()
    )
}
