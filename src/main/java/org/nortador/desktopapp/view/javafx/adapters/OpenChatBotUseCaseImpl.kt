package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.sharedui.viewmodels.usecases.OpenChatBotUseCase

class OpenChatBotUseCaseImpl(
    private val chatHandler: ChatHandler,
    private val viewModelScope: CoroutineScope
) : OpenChatBotUseCase {

    override fun invoke() {
        // Returns at once. toggleChat runs later in viewModelScope and is dropped if the viewModelScope is
        // cancelled.
        viewModelScope.launch {
            chatHandler.toggleChat()
        }
    }

}
