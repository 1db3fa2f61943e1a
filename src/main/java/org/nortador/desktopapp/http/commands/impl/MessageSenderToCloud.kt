package org.nortador.desktopapp.http.commands.impl

import kotlinx.serialization.json.JsonObject
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.http.commands.CommandHandler

/**
 * Forwards the message (its parameters) from the browser extension to the cloud.
 */
class MessageSenderToCloud(private val browserAgent: InternalBrowserAgent) : CommandHandler {
    override fun name(): String = NAME

    override suspend fun handle(e: JsonObject) = browserAgent.sendMessageToCloud(e.toString())

    companion object {
        const val NAME = "messageToCloud"
    }
}
