package org.nortador.desktopapp.service.localization

import kotlinx.serialization.Serializable

/**
 * The user's settings metadata as served at `settings?component=METADATA`.
 */
@Serializable
data class SettingsData(val metadata: SettingsMetadata)
