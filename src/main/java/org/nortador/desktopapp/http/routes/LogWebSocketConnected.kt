/*
 * Logs a warning with the remote host of a connected WebSocket session.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.plugins.origin
import io.ktor.server.websocket.DefaultWebSocketServerSession
import mu.KLogger

internal suspend fun logWebSocketConnected(logger: KLogger, session: DefaultWebSocketServerSession) {
	// The message lambda runs only if warn logging is enabled.
	logger.warn {
		"Connected to WebSocket: ${session.call.request.origin.remoteHost}"
	}
}
