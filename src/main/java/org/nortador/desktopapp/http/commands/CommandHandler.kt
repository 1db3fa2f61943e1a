package org.nortador.desktopapp.http.commands

import kotlinx.serialization.json.JsonObject

/**
 * A command the browser extension sends by [name]; [handle] gets its parameters.
 */
interface CommandHandler {
    fun name(): String
    suspend fun handle(e: JsonObject)
}
