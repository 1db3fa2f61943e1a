/*
 * Flow collector that sends one WebSocket text frame with a JSON-encoded HIDING notification
 * request for each value it collects.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

/**
 * The collected value carries no data; each emission triggers one send.
 */
class HidingNotificationSender(private val session: DefaultWebSocketServerSession) : FlowCollector<Unit> {
	override suspend fun emit(value: Unit) {
		session.send(
			Frame.Text(
				Json.encodeToString(
					IpcNotificationRequest.serializer(),
					IpcNotificationRequest(IpcNotification.HIDING)
				)
			)
		)
	}
}
