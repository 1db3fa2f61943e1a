/*
 * Serializable record pairing a chat message type with a request ID.
 */
package org.nortador.desktopapp.coresdk.chat

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes both fields under their property names.
 */
@Serializable
data class ChatMessage(
    val responseType: ChatMessageTypes,
    val requestId: String
)
