package org.nortador.desktopapp.service.impl

import kotlinx.serialization.Serializable

/**
 * Serializes as one object with a value field; a reply without one fails to decode.
 */
@Serializable
data class StringSearchResult(
    var value: String
)
