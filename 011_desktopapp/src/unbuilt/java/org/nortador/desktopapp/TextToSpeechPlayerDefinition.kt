/*
 * Koin definition that builds TextToSpeechPlayerImpl around the TextToSpeechPlayableFactory bound
 * in the scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayerImpl

internal object TextToSpeechPlayerDefinition : (Scope, ParametersHolder) -> TextToSpeechPlayerImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): TextToSpeechPlayerImpl {
        // The lookup is by the interface type, so the factory must be resolvable as
        // TextToSpeechPlayableFactory, not only under its JVM class.
        val textToSpeechPlayableFactory = scope.get<TextToSpeechPlayableFactory>()
        return TextToSpeechPlayerImpl(textToSpeechPlayableFactory)
    }
}
