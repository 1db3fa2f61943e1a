/*
 * Serializable command for a tenant partial update; only name, role and context must be given, and
 * the other properties fall back to their defaults.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

@Serializable
class SpaceTenantUpdateCommand(
    val action: String = "SPACE_TENANT_PARTIAL_UPDATE",
    val type: String = "CLIENT",
    val name: String,
    val role: String,
    val status: String = "ONLINE",
    val alternateId: String? = null,
    val context: LocalizationContext,
    val agents: List<SpaceAgent> = emptyList(),
)
