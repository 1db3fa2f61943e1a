package org.nortador.desktopapp.http.commands

import mu.KotlinLogging

/**
 * Runs each message from the browser extension with the handler of its name.
 */
class WebSocketCommandLocator(handlers: List<CommandHandler>) {
    private val logger = KotlinLogging.logger {}
    private val handlers = handlers.associateBy { it.name() }

    suspend fun execute(message: InputMessage) = handlers.handleMessage(message.name, message.params, logger)
}
