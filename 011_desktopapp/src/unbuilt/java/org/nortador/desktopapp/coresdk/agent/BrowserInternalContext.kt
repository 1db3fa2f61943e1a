/*
 * Holds a serializable snapshot of browser focus and open tabs.
 */
package org.nortador.desktopapp.coresdk.agent

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding requires both.
 */
@Serializable
data class BrowserInternalContext (
    val focus: Boolean,
    val tabs: List<BrowserTab>
)
