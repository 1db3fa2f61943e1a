/*
 * Serializable response of agent metadata keyed by string; delegating to agents lets callers use
 * it directly as a read-only Map.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable
import org.nortador.agent.model.AgentMetadata

@Serializable
data class GetAvailableAgentsResponse(
    private val agents: Map<String, AgentMetadata>
) : Map<String, AgentMetadata> by agents {}
