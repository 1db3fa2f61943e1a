package org.nortador.desktopapp.http.commands.impl

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.chat.ChatTtsPayload
import org.nortador.desktopapp.http.commands.CommandHandler

class PlayChatTts(private val chatHandler: ChatHandler) : CommandHandler {
    private val json = Json { ignoreUnknownKeys = true }

    override fun name(): String = NAME

    override suspend fun handle(e: JsonObject) = chatHandler.playTts(json.decodeFromJsonElement(ChatTtsPayload.serializer(), e))

    companion object {
        const val NAME = "playChatTts"
    }
}
