package org.nortador.desktopapp.coresdk.chat

import kotlinx.serialization.Serializable

/**
 * Holds only the nullable session id; renaming the property changes its serialized key.
 */
@Serializable
data class ChatContextPayload(
    val chatSessionId: String?,
    val isOpen: Boolean = false,
)
