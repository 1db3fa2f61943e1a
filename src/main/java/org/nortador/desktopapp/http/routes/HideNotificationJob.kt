/*
 * Relays hide-app events from the shared use case to one WebSocket peer as HIDING frames, until
 * the flow completes or the collecting coroutine is cancelled.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.websocket.DefaultWebSocketServerSession

import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase

internal suspend fun hideNotificationJob(
  hideAppNotificationUseCase: Lazy<HideAppNotificationUseCase>,
  session: DefaultWebSocketServerSession,
) {
  // The lazy use case is resolved here, when the job starts.
  val useCase = hideAppNotificationUseCase.value
  useCase
    .notifyHideApp
    // Send the notification to the connected peer
    .collect(
      HideNotificationSender(session)
    )
}
