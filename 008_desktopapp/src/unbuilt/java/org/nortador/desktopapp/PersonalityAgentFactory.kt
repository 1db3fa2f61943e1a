/*
 * Builds the PersonalityAgent single from the date-time utterance function and the shared REST
 * client, resolving both through Koin, which builds them first if not yet built.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.PersonalityAgent
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.personality.GetDateTimeUtterance

internal object PersonalityAgentFactory : (Scope, ParametersHolder) -> PersonalityAgent {
    override fun invoke(scope: Scope, holder: ParametersHolder): PersonalityAgent {
        // Passes the function held in the wrapper's value, not the wrapper itself.
        val getDateTimeUtterance = scope.get<GetDateTimeUtterance>().value
        val nortadorRestServicesClient = scope.get<NortadorRestServicesClient>()
        return PersonalityAgent(
            getDateTimeUtteranceFunction = getDateTimeUtterance,
            nortadorRestServicesClient = nortadorRestServicesClient,
            personalityResponseListener = null
        )
    }
}
