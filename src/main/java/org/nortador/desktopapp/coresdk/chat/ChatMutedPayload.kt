package org.nortador.desktopapp.coresdk.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatMutedPayload(val muted: Boolean)
