package org.nortador.desktopapp.coresdk.agent

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The fields up to lastFocused are required, so input missing any one of them fails to decode.
 */
@Serializable
data class BrowserTab(
    val active: Boolean,
    val agentName: String,
    val title: String,
    val tabId: Int,
    val version: String,
    val url: String,
    val lastFocused: Boolean,
    val handleScroll: Boolean? = null,
    val handleSelect: Boolean? = null,
    val interactionState: JsonElement? = null,
    val apiContext: JsonElement? = null,
)
