package org.nortador.desktopapp.coresdk.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatTtsPayload(val content: String)
