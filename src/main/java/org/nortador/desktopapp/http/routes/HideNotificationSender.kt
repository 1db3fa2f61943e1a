/*
 * Sends one JSON text frame with the HIDING notification to the bound session for each Unit that
 * the hide-app flow emits.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class HideNotificationSender(
  private val session: DefaultWebSocketServerSession) :
  FlowCollector<Unit> {
  /**
   * Each emission carries no payload, so the frames it sends are all alike.
   */
  override suspend fun emit(value: Unit) {
    session.send(
      Frame.Text(
        Json.encodeToString(IpcNotificationRequest(IpcNotification.HIDING))
      )
    )
  }
}
