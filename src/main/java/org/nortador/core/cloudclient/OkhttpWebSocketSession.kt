/*
 * Adapts an OkHttp WebSocket to WebSocketSession: received text is read from a shared flow filled
 * elsewhere, sends go straight to OkHttp, and closing is awaited through a deferred.
 */
package org.nortador.core.cloudclient

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.WebSocket
import org.slf4j.Logger

data class OkhttpWebSocketSession(
    val webSocket: WebSocket,
    val incomingToProcess: MutableSharedFlow<String>,
    val closeReasonRef: CompletableDeferred<CloseReason>,
    val log: Logger
) : WebSocketSession {

    override val incoming: SharedFlow<String> = incomingToProcess.asSharedFlow()

    override suspend fun send(content: String) {
        // OkHttp signals a refused send (socket closing, closed or queue full) by returning false,
        // not by throwing.
        if (!webSocket.send(content))
            throw IllegalStateException("Failed to send: $content")

        log.debug("Sent message: $content")
    }

    /**
     * Suspends until another party completes closeReasonRef.
     */
    override suspend fun awaitClose(): CloseReason = closeReasonRef.await()

    override fun close() {
        // 1000 is the WebSocket normal-closure status code.
        webSocket.close(code = 1000, reason = "Normal close")
        log.debug("Session closed")
    }

}
