/*
 * Runs a suspending action and always reports its outcome to the browser as a serialized
 * CallbackResponse. Failures are caught, logged and their message sent as the error reason, while
 * a null request id means no reply is sent.
 */
package org.nortador.desktopapp.http.commands.action

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import mu.KLogger
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.commands.CallbackResponse

suspend fun processWithCallback(
    requestId: String?,
    browserSender: BrowserSender,
    serializer: Json,
    logger: KLogger,
    process: suspend () -> Unit,
) {
    var errorReason: String? = null
    // Any throwable from process is captured rather than rethrown, so the callback is still sent
    // and nothing propagates to the caller.
    val result = runCatching {
        process()
    }
    result.exceptionOrNull()?.let { throwable ->
        errorReason = throwable.message
        logger.warn("Error processing request: ${throwable.message}", throwable)
    }
    // status is true only when process finished without throwing; errorReason stays null on
    // success.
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
    // Without a request id there is no one to answer
    requestId?.apply {
        logger.debug { "Sending callback message to request: $this with result: $status" }
        val message = serializer.encodeToString(CallbackResponse(this, status, errorReason))
        browserSender.sendToBrowser(message)
    }
}
