/*
 * Serializable one-field model that carries a space id string.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

@Serializable
data class SpaceIdResponse(
    val id: String
)
