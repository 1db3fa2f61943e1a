/*
 * Translates each Operation from the quit-or-restart flow into the matching IPC notification, then
 * sends it to the session as a JSON text frame.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.nortador.sharedui.viewmodels.usecases.Operation

internal class QuitNotificationSender(private val session: DefaultWebSocketServerSession) :
  FlowCollector<Operation> {
  /**
   * For example, Operation.Restart yields a frame whose text is the serialized
   * IpcNotificationRequest holding RESTARTING.
   */
  override suspend fun emit(value: Operation) {
    session.send(
      Frame.Text(
        Json.encodeToString(
          IpcNotificationRequest(
            when (value) {
              // The when has no else branch, so adding an Operation case stops this from compiling
              // until that case is mapped to a notification.
              Operation.Quit -> {
                IpcNotification.QUITTING
              }
              Operation.Restart -> {
                IpcNotification.RESTARTING
              }
            }
          )
        )
      )
    )
  }
}
