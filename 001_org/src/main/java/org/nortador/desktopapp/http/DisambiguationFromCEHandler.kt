package org.nortador.desktopapp.http

import kotlinx.serialization.json.JsonArray

/**
 * Handles the choices the browser extension sends for a request of the given [type].
 */
interface DisambiguationFromCEHandler {
    val type: String
    suspend fun handleDisambiguationRequest(requestId: String, elements: JsonArray)
}
