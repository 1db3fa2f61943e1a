package org.nortador.agent.model

import kotlinx.serialization.Serializable

/**
 * The request an operation belongs to, and the agents of the space that it may use.
 */
@Serializable
data class RequestContext(
    val identity: Identity,
    val availableAgents: Map<String, AgentMetadata>,
    val requestId: String,
)

/**
 * The user on whose behalf the request runs; the cloud knows it from the connection's token.
 */
@Serializable
class Identity

@Serializable
data class AgentMetadata(
    val name: String,
    val version: String,
    val locations: List<String> = emptyList(),
)
