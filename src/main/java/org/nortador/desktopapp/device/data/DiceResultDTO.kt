/*
 * Carries one dice roll, its side count and rolled value, serialized under the keys "sides" and
 * "result".
 */
package org.nortador.desktopapp.device.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiceResultDTO(
    @SerialName("sides")
    val sides: Int,
    @SerialName("result")
    val result: Int,
)
