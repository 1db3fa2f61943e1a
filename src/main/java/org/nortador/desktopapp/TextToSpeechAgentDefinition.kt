/*
 * Koin definition that builds a TextToSpeechAgent around the TextToSpeechPlayer bound in the
 * scope. The parameters holder goes unused, and each invocation constructs a new agent.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.TextToSpeechAgent
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer

internal object TextToSpeechAgentDefinition : Function2<Scope, ParametersHolder, TextToSpeechAgent> {

    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ): TextToSpeechAgent =
        TextToSpeechAgent(
            player = scope.get<TextToSpeechPlayer>(),
        )

}
