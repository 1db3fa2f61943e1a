package org.nortador.agent.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Envelope of a [Message] that the cloud must deliver to another client of the space.
 */
@Serializable
data class MessageServiceTransport(
    val destination: String,
    val message: JsonElement,
    val action: String = "AGENT_MESSAGE",
)

fun Message.toTransport(format: Json): MessageServiceTransport =
    MessageServiceTransport(destination, format.encodeToJsonElement(Message.serializer(), this))
