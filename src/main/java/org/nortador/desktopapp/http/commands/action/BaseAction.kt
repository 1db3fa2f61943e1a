/*
 * Runs a request's work and reports its outcome back to the browser as a CallbackResponse, and
 * routes "action" commands to nested handlers. processWithCallback catches any failure from the
 * block, logs it and keeps its message, then hands the success flag and message to
 * sendCallbackMessage. BaseAction indexes its handlers by name and passes each message on by the
 * value of its "action" field.
 */
package org.nortador.desktopapp.http.commands.action

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.commands.CallbackResponse
import org.nortador.desktopapp.http.commands.CommandHandler
import org.nortador.desktopapp.http.commands.UnableToHandleException
import org.nortador.desktopapp.http.commands.handleMessage

suspend fun processWithCallback(
    requestId: String?,
    browserSender: BrowserSender,
    serializer: Json,
    logger: KLogger,
    process: suspend () -> Unit

) {
    // Stays null on success, so the callback carries a reason only when the block failed.
    var errorReason: String? = null
    val result = runCatching {
        process()
    }
    result.onFailure { e ->
        errorReason = e.message
        logger.warn("Error processing request: ${e.message}", e)
    }
    sendCallbackMessage(requestId, browserSender, serializer, result.isSuccess, errorReason, logger)
}

suspend fun sendCallbackMessage(
    requestId: String?,
    browserSender: BrowserSender,
    serializer: Json,
    status: Boolean,
    errorReason: String?,
    logger: KLogger
) {
    // With a null requestId nothing is logged or sent, so requests without an id get no reply.
    requestId?.let {
        logger.debug { "Sending callback message to request: $requestId with result: $status" }
        val message = serializer.encodeToString(CallbackResponse(requestId, status, errorReason))
        browserSender.sendToBrowser(message)
    }
}

/**
 * Runs the action named by the "action" parameter with the handler of that name.
 */
class BaseAction(handlers: List<CommandHandler>) : CommandHandler {
    private val logger = KotlinLogging.logger {}
    /**
     * If two handlers share a name, associateBy keeps the later one in the list.
     */
    private val handlers = handlers.associateBy { it.name() }

    override fun name(): String = NAME

    override suspend fun handle(e: JsonObject) {
        // A missing "action" key throws before any nested handler is looked up.
        val action = e["action"]?.jsonPrimitive?.content ?: throw UnableToHandleException("Action is not present")
        handlers.handleMessage(action, e, logger)
    }

    companion object {
        const val NAME = "action"
    }
}
