/*
 * Pairs a MouseScrollBy amount with a requestId that may be null.
 */
package org.nortador.desktopapp.http.commands

import kotlinx.serialization.Serializable

@Serializable
data class MouseScrollRequest(
    val scrollBy: MouseScrollBy,
    val requestId: String?
)
