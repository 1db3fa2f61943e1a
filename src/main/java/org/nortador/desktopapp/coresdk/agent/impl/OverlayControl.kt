/*
 * Serializable holder for an overlay direction, encoded under the key overlay_direction.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OverlayControl(
    @SerialName("overlay_direction")
    val direction: String,
)
