/*
 * Forwards every attention request that the shared use case emits to one WebSocket peer, and keeps
 * suspending for as long as that flow produces values or the caller's coroutine stays active.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.websocket.DefaultWebSocketServerSession

import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase

internal suspend fun attentionNotificationJob(
  requestAttentionNotificationUseCase: Lazy<RequestAttentionNotificationUseCase>,
  session: DefaultWebSocketServerSession,
) {
  // Reading value resolves the lazy use case on first access, so it is not built until a job
  // actually runs.
  val useCase = requestAttentionNotificationUseCase.value
  useCase
    .notifyRequestAttention
    // Send the notification to the connected peer
    .collect(AttentionNotificationSender(session))
}
