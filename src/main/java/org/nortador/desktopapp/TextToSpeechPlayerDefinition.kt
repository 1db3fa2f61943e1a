/*
 * Koin definition that constructs a TextToSpeechPlayerImpl from the TextToSpeechPlayableFactory in
 * the scope. The factory is requested by interface type, so any class bound to it is used,
 * including JvmTextToSpeechPlayableFactory.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayerImpl

internal object TextToSpeechPlayerDefinition : Function2<Scope, ParametersHolder, TextToSpeechPlayerImpl> {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ): TextToSpeechPlayerImpl =
        TextToSpeechPlayerImpl(
            factory = scope.get<TextToSpeechPlayableFactory>(),
        )
}
