package org.nortador.desktopapp.coresdk.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatMutedPayload(val muted: Boolean)

@Serializable
data class ChatTtsPayload(val content: String)

/**
 * Values of the responseType parameter of RENDER_CHAT.
 */
enum class ChatMessageTypes { TEXT_QUERY, TEXT_RESPONSE, ANSWER_RESPONSE, CHAT_ERROR, ACTION_PROCESSED }
