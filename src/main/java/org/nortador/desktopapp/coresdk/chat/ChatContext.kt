/*
 * Serializable record of a chat's name, version, nullable session id and open flag.
 */
package org.nortador.desktopapp.coresdk.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatContext(
    val name: String,
    val version: String,
    val chatSessionId: String?,
    val isOpen: Boolean,
)
