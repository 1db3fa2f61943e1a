/*
 * Logs a warning with the remote host when a WebSocket session disconnects, adding the stored
 * device id to the logging context.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.plugins.origin
import io.ktor.server.websocket.DefaultWebSocketServerSession
import mu.KLogger
import mu.withLoggingContext
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.storage.DeviceDataDao

internal suspend fun logWebSocketDisconnected(
	logger: KLogger,
	session: DefaultWebSocketServerSession,
	deviceDataDao: Lazy<DeviceDataDao>
) {
	// The DAO is taken from the Lazy here, and the device id sits in the MDC only while the block
	// runs.
	withLoggingContext(deviceIdMDCKey to deviceDataDao.value.get().deviceId) {
		logger.warn { "Disconnected from WebSocket: ${session.call.request.origin.remoteHost}" }
	}
}
