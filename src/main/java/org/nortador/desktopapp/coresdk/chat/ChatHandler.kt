package org.nortador.desktopapp.coresdk.chat

import org.nortador.desktopapp.service.FeedbackType

/**
 * Chat commands coming from the widget and the browser extension.
 */
interface ChatHandler {
    fun toggleChat()
    fun handleFeedback(feedbackType: FeedbackType)
    fun setContext(chatContextPayload: ChatContextPayload)
    fun setMuted(chatMutedPayload: ChatMutedPayload)
    fun playTts(chatTtsPayload: ChatTtsPayload)
}
