/*
 * Koin definition that wires a TextToSpeechAgent to the TextToSpeechPlayer resolved from the
 * scope; parameters passed at injection time are never read.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.TextToSpeechAgent
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer

internal object TextToSpeechAgentDefinition : (Scope, ParametersHolder) -> TextToSpeechAgent {
    override fun invoke(scope: Scope, parameters: ParametersHolder): TextToSpeechAgent {
        val textToSpeechPlayer = scope.get<TextToSpeechPlayer>()
        return TextToSpeechAgent(textToSpeechPlayer)
    }
}
