/*
 * Serializable join message with fixed defaults for action, type and status, so callers supply
 * only name, role, peer id and context.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

@Serializable
class SpaceJoinCommand(
    val action: String = "SPACE_JOIN",
    val type: String = "CLIENT",
    val name: String,
    val role: String,
    val status: String = "ONLINE",
    val alternateId: String? = null,
    val peerAlternateId: String,
    val context: LocalizationContext,
    val agents: List<SpaceAgent> = emptyList()
)
