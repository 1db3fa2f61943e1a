/*
 * Dispatches a named command to its registered handler with the given params; an unknown name
 * raises UnableToHandleException instead of being ignored.
 */
package org.nortador.desktopapp.http.commands

import kotlinx.serialization.json.JsonObject
import mu.KLogger

suspend fun Map<String, CommandHandler>.handleMessage(
    name: String,
    params: JsonObject,
    logger: KLogger
) {
    if (containsKey(name)) {
        logger.debug { "Handling message: $name" }
        getValue(name).handle(params)
        logger.debug { "Message handled" }
    } else {
        throw UnableToHandleException("Could not find command with name $name")
    }
}
