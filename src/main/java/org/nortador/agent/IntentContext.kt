package org.nortador.agent

/**
 * Handed to an agent with an intent: it can dispatch actions and tell the user the outcome.
 */
interface IntentContext : ActionDispatcher {
    suspend fun renderBlocked(title: String? = null)
    suspend fun renderBlocked(title: String, recommendations: suspend RecommendationsBuilder.() -> Unit)
    suspend fun renderError(title: String? = null)

    /**
     * Says [text] to the user through the text-to-speech agent.
     */
    suspend fun speak(text: String)
}
