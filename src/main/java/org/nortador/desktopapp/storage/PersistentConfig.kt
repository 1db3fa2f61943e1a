/*
 * Serializable configuration holding a single ProductType value that cannot be null.
 */
package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable

@Serializable
data class PersistentConfig(
    val productType: ProductType
)
