package org.nortador.desktopapp.http.commands.impl

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.chat.ChatMutedPayload
import org.nortador.desktopapp.http.commands.CommandHandler

class SetChatMuted(private val chatHandler: ChatHandler) : CommandHandler {
    private val json = Json { ignoreUnknownKeys = true }

    override fun name(): String = NAME

    override suspend fun handle(e: JsonObject) = chatHandler.setMuted(json.decodeFromJsonElement(ChatMutedPayload.serializer(), e))

    companion object {
        const val NAME = "setChatMuted"
    }
}
