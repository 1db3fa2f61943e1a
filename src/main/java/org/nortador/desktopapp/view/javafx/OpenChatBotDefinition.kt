/*
 * Builds an OpenChatBotUseCaseImpl for Koin from two lookups in the supplied scope: the
 * ChatHandler and the CoroutineScope qualified as "viewModelScope".
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.view.javafx.adapters.OpenChatBotUseCaseImpl

internal object OpenChatBotDefinition : (Scope, ParametersHolder) -> OpenChatBotUseCaseImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): OpenChatBotUseCaseImpl {
        // The handler is resolved first, and the constructor takes both values by position with
        // the handler first.
        val handler = scope.get<ChatHandler>()
        return OpenChatBotUseCaseImpl(
            handler,
            scope.get<CoroutineScope>(named("viewModelScope"))
        )
    }
}
