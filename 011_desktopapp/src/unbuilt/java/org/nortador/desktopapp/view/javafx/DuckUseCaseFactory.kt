package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.sharedui.viewmodels.usecases.DuckUseCase

/**
 * Each lookup yields a new anonymous DuckUseCase that keeps the Koin scope for later resolution.
 */
internal val DuckUseCaseFactory = { scope: Scope, _: ParametersHolder ->
    object : DuckUseCase {
        // The player is resolved on every call, not once when the use case is created.
        override suspend fun duck() {
            scope.get<TextToSpeechPlayer>().interrupt()
        }
    }
}
