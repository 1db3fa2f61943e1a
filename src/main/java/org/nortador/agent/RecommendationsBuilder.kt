package org.nortador.agent

import kotlinx.serialization.json.JsonObject

/**
 * Collects the options offered to the user; choosing one sends its action or intent to the agent
 * that rendered them.
 */
interface RecommendationsBuilder {
    fun addAction(title: String, action: String, params: JsonObject? = null)
    fun addIntent(title: String, intent: String, params: JsonObject? = null)
}
