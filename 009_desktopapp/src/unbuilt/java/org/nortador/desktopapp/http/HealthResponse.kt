/*
 * Serializable health reply with a boolean serialized under "CE" and the product mode.
 */
package org.nortador.desktopapp.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.nortador.desktopapp.storage.ProductType

@Serializable
data class HealthResponse(
    @SerialName("CE")
    val chromeExtension: Boolean,
    val mode: ProductType
)
