/*
 * Serializable browser state: a focus flag, a nullable inputFocused that defaults to false, and
 * the tabs.
 */
package org.nortador.desktopapp.coresdk.agent

import kotlinx.serialization.Serializable

@Serializable
data class BrowserInternalContext(
    val focus: Boolean,
    val inputFocused: Boolean? = false,
    val tabs: List<BrowserTab>
)
