/*
 * Koin definition function that wraps the ChatHandler resolved from the scope in an
 * InitializeChatBotUseCaseImpl.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.view.javafx.adapters.InitializeChatBotUseCaseImpl

internal object InitializeChatBotUseCaseFactory : (Scope, ParametersHolder) -> InitializeChatBotUseCaseImpl {
    /**
     * The parameters holder is ignored; the handler always comes from the scope's bindings.
     */
    override fun invoke(scope: Scope, it: ParametersHolder): InitializeChatBotUseCaseImpl =
        InitializeChatBotUseCaseImpl(scope.get<ChatHandler>())
}
