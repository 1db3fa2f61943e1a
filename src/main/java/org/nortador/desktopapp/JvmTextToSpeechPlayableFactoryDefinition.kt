/*
 * Koin definition that creates a JvmTextToSpeechPlayableFactory over the TextToSpeechRepository
 * bound in the scope. The repository is requested by its interface type, not by an implementation
 * class.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.texttospeech.JvmTextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechRepository

internal object JvmTextToSpeechPlayableFactoryDefinition : Function2<Scope, ParametersHolder, JvmTextToSpeechPlayableFactory> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): JvmTextToSpeechPlayableFactory =
        JvmTextToSpeechPlayableFactory(
            repository = scope.get<TextToSpeechRepository>(),
        )
}
