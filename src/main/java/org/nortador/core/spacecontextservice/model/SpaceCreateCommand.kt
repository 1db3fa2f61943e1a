/*
 * Describes a serializable command whose nested tenant must supply a name, role and localization
 * context, while the other fields take defaults.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

@Serializable
class SpaceCreateCommand(
    val action: String = "SPACE_CREATE",
    val tenant: Tenant
) {
    /**
     * Serialized as the command's tenant object; when no agents are given, the list defaults to
     * empty.
     */
    @Serializable
    class Tenant(
        val name: String,
        val alternateId: String? = null,
        val type: String = "CLIENT",
        val role: String,
        val status: String = "ONLINE",
        val context: LocalizationContext,
        val agents: List<SpaceAgent> = emptyList()
    )
}
