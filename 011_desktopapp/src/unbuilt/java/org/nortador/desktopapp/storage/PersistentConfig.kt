/*
 * Serializable config holding one ProductType, encoded by that enum's SerialName value.
 */
package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable

@Serializable
data class PersistentConfig(val productType: ProductType)
