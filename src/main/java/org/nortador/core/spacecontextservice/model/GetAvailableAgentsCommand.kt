/*
 * Serializable request holding one action string, which defaults to GET_TENANTS_AGENTS_SPI when
 * omitted.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

@Serializable
class GetAvailableAgentsCommand(
    val action : String = "GET_TENANTS_AGENTS_SPI"
) {
}
