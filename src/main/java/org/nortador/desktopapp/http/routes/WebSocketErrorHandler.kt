/*
 * Logs a warning that a device's WebSocket connection has ended, and tags the entry with the
 * stored device id and the peer's remote host.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.plugins.origin
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame

import kotlinx.coroutines.flow.FlowCollector

import mu.KLogger
import mu.withLoggingContext

import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.storage.DeviceDataDao

/**
 * The device id is read from the DAO before the log call on every invocation, even when warn
 * logging is disabled.
 */
internal suspend fun webSocketErrorHandler(
  collector: FlowCollector<in Frame>,
  cause: Throwable?,
  deviceDataDaoDelegate: Lazy<DeviceDataDao>,
  logger: KLogger,
  session: DefaultWebSocketServerSession,
) {
  // Put device id in the MDC for the duration of the closing log reason block
  withLoggingContext(deviceIdMDCKey to deviceDataDaoDelegate.value.get().deviceId) {
    // The message lambda runs only if warn is enabled; a null cause logs the warning with no
    // throwable attached.
    logger.warn(cause) {
      "WebSocket connection closed: " +
          "${session.call.request.origin.remoteHost} "
    }
  }
}
