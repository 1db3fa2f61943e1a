/*
 * Relays attention requests to a websocket client: the handler collects the use case's
 * notifyRequestAttention flow, and the private collector sends each Unit it receives as one
 * JSON-encoded ATTENTION IpcNotificationRequest text frame.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase

/**
 * Each collected Unit sends one ATTENTION notification to this websocket as a JSON text frame.
 */
private class AttentionEmitter(
    private val webSocket: DefaultWebSocketServerSession,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val msg = Json.encodeToString(IpcNotificationRequest(IpcNotification.ATTENTION))
        webSocket.send(Frame.Text(msg))
    }
}

/**
 * Suspends until the flow completes; a failing send throws out of emit, which ends the collection
 * and propagates to the caller.
 */
internal suspend fun handleAttentionNotification(useCase: RequestAttentionNotificationUseCase, webSocket: DefaultWebSocketServerSession) =
    useCase.notifyRequestAttention.collect(AttentionEmitter(webSocket))
