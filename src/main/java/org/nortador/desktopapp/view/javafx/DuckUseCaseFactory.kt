/*
 * Supplies a DuckUseCase whose duck call interrupts the text-to-speech player, so any speech in
 * progress stops.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.sharedui.viewmodels.usecases.DuckUseCase

internal object DuckUseCaseFactory : (Scope, ParametersHolder) -> DuckUseCase {
    override fun invoke(scope: Scope, it: ParametersHolder): DuckUseCase {
        return object : DuckUseCase {
            override suspend fun duck() {
                // The player is looked up on every call, not when the object is created, so a
                // missing binding surfaces only when duck runs.
                scope.get<TextToSpeechPlayer>().interrupt()
            }
        }
    }
}
