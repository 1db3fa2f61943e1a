/*
 * Koin definition function that wraps the scope's ChatHandler in a
 * SetChatBotAlwaysOnTopUseCaseImpl.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.view.javafx.adapters.SetChatBotAlwaysOnTopUseCaseImpl

internal object SetChatBotAlwaysOnTopUseCaseFactory : (Scope, ParametersHolder) -> SetChatBotAlwaysOnTopUseCaseImpl {
    /**
     * Parameters are ignored, and a missing ChatHandler binding makes scope.get throw.
     */
    override fun invoke(scope: Scope, it: ParametersHolder): SetChatBotAlwaysOnTopUseCaseImpl =
        SetChatBotAlwaysOnTopUseCaseImpl(scope.get<ChatHandler>())
}
