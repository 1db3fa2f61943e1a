/*
 * Product variants, each carrying a label for the UI and a separate serialized name.
 */
package org.nortador.desktopapp.storage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ProductType(val uiText: String) {
    @SerialName("solo")
    SOLO("Solo"),

    /**
     * The serialized name and the UI label differ for this constant.
     */
    @SerialName("nemo")
    NEMO("Promethean"),

    @SerialName("undefined")
    UNDEFINED("Undefined")
}
