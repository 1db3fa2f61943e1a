package org.nortador.agent

import kotlinx.serialization.json.JsonObject

/**
 * Sends actions, under one request, to the agents available in the space.
 */
interface ActionDispatcher {
    val requestId: String

    /**
     * The agent of that name, or null when the space has none.
     */
    suspend fun get(agentName: String): Agent?

    interface Agent {
        val version: String
        suspend fun dispatchAction(action: String, params: JsonObject? = null)
    }
}
