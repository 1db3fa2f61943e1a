/*
 * Declares a single-method action, callable like a function, that sets up the chat bot.
 */
package org.nortador.sharedui.viewmodels.usecases

fun interface InitializeChatBotUseCase {
    operator fun invoke()
}
