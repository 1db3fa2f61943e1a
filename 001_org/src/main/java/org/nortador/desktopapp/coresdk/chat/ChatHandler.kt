package org.nortador.desktopapp.coresdk.chat

interface ChatHandler {
    fun setContext(chatContextPayload: ChatContextPayload)
    fun setMuted(chatMutedPayload: ChatMutedPayload)
    fun playTts(chatTtsPayload: ChatTtsPayload)
}
