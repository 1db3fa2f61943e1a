/*
 * Koin definition that creates InitializeChatBotUseCaseImpl around the chat handler resolved from
 * the scope.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.InitializeChatBotUseCaseImpl

/**
 * Any injection parameters are ignored.
 */
internal val InitializeChatBotUseCaseFactory = { scope: Scope, _: ParametersHolder ->
    InitializeChatBotUseCaseImpl(chatHandler = scope.get())
}
