/*
 * Koin definition that builds TextToSpeechRepositoryImpl from the scope's NortadorTts and a token
 * supplier.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.tts.NortadorTts
import org.nortador.desktopapp.texttospeech.TextToSpeechRepositoryImpl

internal object TextToSpeechRepositoryDefinition : (Scope, ParametersHolder) -> TextToSpeechRepositoryImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): TextToSpeechRepositoryImpl {
        val nortadorTts = scope.get<NortadorTts>()
        // The provider keeps the scope and reads the token only when invoked, so creating the
        // repository needs no stored token.
        return TextToSpeechRepositoryImpl(nortadorTts, AccessTokenProvider(scope))
    }
}
