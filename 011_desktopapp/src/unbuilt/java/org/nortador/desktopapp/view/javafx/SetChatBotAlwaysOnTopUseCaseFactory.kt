/*
 * Koin definition that creates SetChatBotAlwaysOnTopUseCaseImpl around the chat handler resolved
 * from the scope.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.SetChatBotAlwaysOnTopUseCaseImpl

/**
 * Injection parameters are ignored.
 */
internal val SetChatBotAlwaysOnTopUseCaseFactory = { scope: Scope, _: ParametersHolder ->
    SetChatBotAlwaysOnTopUseCaseImpl(chatHandler = scope.get())
}
