/*
 * Declares a function-like action that takes the always-on-top flag for the chat bot.
 */
package org.nortador.sharedui.viewmodels.usecases

fun interface SetChatBotAlwaysOnTopUseCase {
    operator fun invoke(isAlwaysOnTop: Boolean)
}
