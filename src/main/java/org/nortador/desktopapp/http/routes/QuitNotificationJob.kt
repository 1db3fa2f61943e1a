/*
 * Forwards quit and restart operations broadcast by the shared use case to one WebSocket peer, and
 * maps each operation through QuitNotificationSender.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.websocket.DefaultWebSocketServerSession

import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase

internal suspend fun quitNotificationJob(
  quitOrRestartBroadcastUseCase: Lazy<QuitOrRestartBroadcastUseCase>,
  session: DefaultWebSocketServerSession,
) {
  // Resolving the lazy use case is deferred until this job runs.
  val useCase = quitOrRestartBroadcastUseCase.value
  useCase
    .operationFlow
    .collect(
      QuitNotificationSender(session)
    )
}
