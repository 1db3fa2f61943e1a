/*
 * Initializes the chat bot by passing each call straight to the chat handler's initialize.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.sharedui.viewmodels.usecases.InitializeChatBotUseCase

class InitializeChatBotUseCaseImpl(
    private val chatHandler: ChatHandler
) : InitializeChatBotUseCase {
    override fun invoke() {
        chatHandler.initialize()
    }
}
