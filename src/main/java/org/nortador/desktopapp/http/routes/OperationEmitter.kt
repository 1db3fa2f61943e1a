/*
 * Relays quit and restart operations from a broadcast use case to an IPC websocket client, each
 * sent as a JSON-encoded notification in a text frame.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.nortador.sharedui.viewmodels.usecases.Operation
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase

private class OperationEmitter(
    private val webSocket: DefaultWebSocketServerSession,
) : FlowCollector<Operation> {
    override suspend fun emit(value: Operation) {
        // As an expression with no else branch, this when must cover every Operation, so any new
        // case needs a mapping here.
        val notif = when (value) {
            Operation.Quit -> IpcNotification.QUITTING
            Operation.Restart -> IpcNotification.RESTARTING
        }
        val msg = Json.encodeToString(IpcNotificationRequest(notif))
        webSocket.send(Frame.Text(msg))
    }
}

/**
 * Suspends while operationFlow is collected; each send finishes before the next value is taken,
 * and a failed send propagates out.
 */
internal suspend fun handleQuitBroadcast(useCase: QuitOrRestartBroadcastUseCase, webSocket: DefaultWebSocketServerSession) =
    useCase.operationFlow.collect(OperationEmitter(webSocket))
