/*
 * Builds a TextToSpeechRepositoryImpl from the Koin scope with a NortadorTts and two lambdas, so
 * the access token and language tag are resolved from the scope each time they are invoked.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.core.tts.NortadorTts
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.texttospeech.TextToSpeechRepositoryImpl

internal object TextToSpeechRepositoryDefinition : Function2<Scope, ParametersHolder, TextToSpeechRepositoryImpl> {
    /**
     * If the stored token data has no access token, the token lambda throws IllegalStateException;
     * no audio cache is supplied.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): TextToSpeechRepositoryImpl =
        TextToSpeechRepositoryImpl(
            nortadorTts = scope.get<NortadorTts>(),
            tokenProvider = { scope.get<TokenDataDao>().get().accessToken ?: error("Token not available") },
            languageTagProvider = { scope.get<String>(named("language_tag")) },
            audioCache = null,
        )
}
