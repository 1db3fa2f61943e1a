package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable

/**
 * What is known of the tokens without reading the credentials store, kept in the preferences file.
 */
@Serializable
data class TokenCachedData(val hasValidLicenseCached: Boolean)
