package org.nortador.desktopapp.http

import kotlinx.serialization.json.JsonArray

/**
 * Handles the choices the browser extension sends back for a disambiguation of its [type].
 */
interface DisambiguationFromCEHandler {
    val type: String
    suspend fun handleDisambiguationRequest(requestId: String, elements: JsonArray)
}
