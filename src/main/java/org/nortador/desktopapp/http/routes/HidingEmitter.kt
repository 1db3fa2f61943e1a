/*
 * Relays hide-app signals to a websocket client: the handler collects the use case's notifyHideApp
 * flow into a private collector, which sends one JSON-encoded HIDING IpcNotificationRequest text
 * frame for each Unit received.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase

/**
 * Each collected Unit sends one HIDING notification to this websocket as a JSON text frame.
 */
private class HidingEmitter(
    private val webSocket: DefaultWebSocketServerSession,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val msg = Json.encodeToString(IpcNotificationRequest(IpcNotification.HIDING))
        webSocket.send(Frame.Text(msg))
    }
}

/**
 * Returns only when the flow completes, the coroutine is cancelled, or a send fails.
 */
internal suspend fun handleHideNotification(useCase: HideAppNotificationUseCase, webSocket: DefaultWebSocketServerSession) =
    useCase.notifyHideApp.collect(HidingEmitter(webSocket))
