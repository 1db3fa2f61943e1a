package org.nortador.desktopapp.http.commands

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A text frame from the browser extension: the command's name and its parameters.
 */
@Serializable
data class InputMessage(val name: String, val params: JsonObject = JsonObject(emptyMap()))
