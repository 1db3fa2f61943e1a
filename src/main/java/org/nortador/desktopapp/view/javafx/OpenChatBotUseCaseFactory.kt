/*
 * Koin definition function that builds an OpenChatBotUseCaseImpl from the ChatHandler and a
 * coroutine scope.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.view.javafx.adapters.OpenChatBotUseCaseImpl

internal object OpenChatBotUseCaseFactory : (Scope, ParametersHolder) -> OpenChatBotUseCaseImpl {
    /**
     * The named qualifier picks the CoroutineScope registered as viewModelScope, so an unqualified
     * CoroutineScope binding alone would not satisfy this lookup.
     */
    override fun invoke(scope: Scope, it: ParametersHolder): OpenChatBotUseCaseImpl =
        OpenChatBotUseCaseImpl(
            scope.get<ChatHandler>(),
            scope.get<CoroutineScope>(named("viewModelScope"))
        )
}
