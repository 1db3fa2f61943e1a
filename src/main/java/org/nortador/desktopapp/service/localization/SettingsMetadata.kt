package org.nortador.desktopapp.service.localization

import kotlinx.serialization.Serializable

@Serializable
data class SettingsMetadata(val locale: String)
