package org.nortador.desktopapp.coresdk.chat

/**
 * Values of the responseType parameter of RENDER_CHAT.
 */
enum class ChatMessageTypes { TEXT_QUERY, TEXT_RESPONSE, ANSWER_RESPONSE, CHAT_ERROR, ACTION_PROCESSED }
