package org.nortador.desktopapp.service.impl

import kotlinx.serialization.Serializable

/**
 * Serializes as one object with a nullable value field.
 */
@Serializable
data class StringSearchResult(
    var value: String?
)
