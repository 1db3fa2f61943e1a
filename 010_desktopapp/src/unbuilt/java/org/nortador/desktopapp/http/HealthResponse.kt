/*
 * Serializable health-check payload that pairs a boolean read from JSON key "CE" with a product
 * mode.
 */
package org.nortador.desktopapp.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.nortador.desktopapp.storage.ProductType

@Serializable
internal data class HealthResponse(@SerialName("CE") val chromeExtension: Boolean, val mode: ProductType)
