/*
 * Handles the "setContext" command. It reads the "context" field of the incoming object, requires
 * it to be a JSON array, and decodes it into a list of BrowserContext. The list is then published
 * through the browser agent and stored in the agent repository. If the field is missing or is not
 * an array, it throws UnableToHandleException.
 */
package org.nortador.desktopapp.http.commands.impl

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.http.commands.CommandHandler
import org.nortador.desktopapp.http.commands.UnableToHandleException

/**
 * Command to publish set context data.
 *
 * @param publisher Internal browser agent to publish context. See [InternalBrowserAgent]
 */
class SetContext(
    private val publisher: InternalBrowserAgent, private val agentRepository: AgentRepository,
) : CommandHandler {
    private val serializer =
        Json {
            // Extra fields in each context element are skipped instead of failing the decode.
            ignoreUnknownKeys = true
        }

    override fun name(): String = NAME

    override suspend fun handle(e: JsonObject) {
        // Only a missing key yields null here; a JSON null value is JsonNull, which is not an
        // array and so reaches the exception below.
        val context = e["context"] ?: throw UnableToHandleException("Context is not present to handle SetContext")
        if (context is JsonArray) {
            // An empty array decodes to an empty list, which is still published and stored.
            val browserContext: List<BrowserContext> = serializer.decodeFromJsonElement(context)
            // If decoding fails, neither this nor the repository update runs.
            publisher.publishContext(browserContext)
            // This runs after publishing, so an exception from publishContext leaves the
            // repository unchanged.
            agentRepository.updateAgentData(browserContext)
        } else {
            throw UnableToHandleException("Context is expected to be an array")
        }
    }

    companion object {
        /**
         * name() returns this value as the command's identifier.
         */
        const val NAME = "setContext"
    }
}
