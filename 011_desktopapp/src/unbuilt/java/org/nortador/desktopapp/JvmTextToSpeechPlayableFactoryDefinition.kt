/*
 * Builds a JvmTextToSpeechPlayableFactory for Koin, handing it the TextToSpeechRepository looked
 * up in the calling scope; the parameters holder is ignored.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.texttospeech.JvmTextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechRepository

internal object JvmTextToSpeechPlayableFactoryDefinition : (Scope, ParametersHolder) -> JvmTextToSpeechPlayableFactory {
    override fun invoke(scope: Scope, parameters: ParametersHolder): JvmTextToSpeechPlayableFactory {
        // Koin throws here if no repository definition is registered.
        val textToSpeechRepository = scope.get<TextToSpeechRepository>()
        return JvmTextToSpeechPlayableFactory(textToSpeechRepository)
    }
}
