/*
 * Decodes an incoming command into a type, a request id and raw items, then passes the id and
 * items to the first registered handler whose type matches. An unknown type throws
 * UnableToHandleException, so nothing is handled silently.
 */
package org.nortador.desktopapp.http.commands.impl

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.nortador.desktopapp.http.DisambiguationFromCEHandler
import org.nortador.desktopapp.http.commands.CommandHandler
import org.nortador.desktopapp.http.commands.UnableToHandleException

class DisambiguationHandler(private val disambiguationHandlers: List<DisambiguationFromCEHandler>) : CommandHandler {
    override fun name(): String {
        return NAME
    }

    override suspend fun handle(e: JsonObject) {
        val disambiguatioObject = json.decodeFromJsonElement<DisambiguationObject>(e)

        // When several handlers share a type, the earliest in the list wins.
        val handler = disambiguationHandlers.firstOrNull { it.type == disambiguatioObject.type }
            ?: throw UnableToHandleException("Unknown disambiguation type ${disambiguatioObject.type}")

        handler.handleDisambiguationRequest(disambiguatioObject.requestId, disambiguatioObject.items)

    }

    /**
     * Extra keys in the incoming object are skipped instead of failing the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    companion object {
        const val NAME = "disambiguation"
    }

    /**
     * Items stay a raw JsonArray so each handler can decode its own element shape.
     */
    @Serializable
    data class DisambiguationObject(
        val type: String,
        val requestId: String,
        val items: JsonArray,
    )

}
