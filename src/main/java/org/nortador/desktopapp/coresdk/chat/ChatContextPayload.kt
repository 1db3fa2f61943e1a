package org.nortador.desktopapp.coresdk.chat

import kotlinx.serialization.Serializable

/**
 * Renaming a property changes its serialized key.
 */
@Serializable
data class ChatContextPayload(
    val chatSessionId: String?,
    val isOpen: Boolean = false,
)
