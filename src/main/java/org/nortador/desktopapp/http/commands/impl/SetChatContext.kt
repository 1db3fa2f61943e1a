package org.nortador.desktopapp.http.commands.impl

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.chat.ChatContextPayload
import org.nortador.desktopapp.http.commands.CommandHandler

class SetChatContext(private val chatHandler: ChatHandler) : CommandHandler {
    private val json = Json { ignoreUnknownKeys = true }

    override fun name(): String = NAME

    override suspend fun handle(e: JsonObject) = chatHandler.setContext(json.decodeFromJsonElement(ChatContextPayload.serializer(), e))

    companion object {
        const val NAME = "setChatContext"
    }
}
