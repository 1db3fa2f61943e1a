/*
 * Koin definition that builds an InitializeChatBotUseCaseImpl from the ChatHandler resolved in the
 * current scope, so that scope must already provide one.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.view.javafx.adapters.InitializeChatBotUseCaseImpl

internal val InitializeChatBotUseCaseDefinition: Scope.(ParametersHolder) -> InitializeChatBotUseCaseImpl = {
    InitializeChatBotUseCaseImpl(
        get<ChatHandler>(),
    )
}
