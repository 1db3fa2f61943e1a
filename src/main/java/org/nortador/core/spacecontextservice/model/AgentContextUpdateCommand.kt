package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

/**
 * Agent context update command
 */
@Serializable
class AgentContextUpdateCommand(
    val action: String="AGENT_CONTEXT_UPDATE",
    val contextData :List<AgentContext>
)
