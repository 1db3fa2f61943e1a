package org.nortador.desktopapp.coresdk.agent

import kotlinx.serialization.Serializable

/**
 * Every field is required, so input missing any one fails to decode.
 */
@Serializable
data class BrowserTab(
    val active: Boolean,
    val agentName: String,
    val title: String,
    val tabId: Int,
    val version: String,
    val url: String,
    val lastFocused: Boolean
)
