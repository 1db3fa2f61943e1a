package org.nortador.agent.model

import kotlinx.serialization.Serializable

@Serializable
data class AgentOperation(
    val requestContext: RequestContext,
    val operation: Operation,
)
