/*
 * Serializable chat settings holding only a single muted flag.
 */
package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable

@Serializable
data class ChatSettingsData(val muted: Boolean)
