/*
 * Serves a websocket at the root path. Each text frame is decoded as JSON into an InputMessage and
 * passed to the command locator. Meanwhile, every message from the sender's data flow is written
 * back to the browser. The connection-state updater is told when the incoming flow starts and when
 * it completes. The session lasts until the send job ends, which happens at the latest when
 * incoming processing finishes.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.routing.Route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.koin.ktor.ext.getKoin
import org.nortador.desktopapp.http.BrowserConnectionStateUpdater
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.commands.InputMessage
import org.nortador.desktopapp.http.commands.WebSocketCommandLocator
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.storage.DeviceDataDao
import org.slf4j.MDC

const val WEBSOCKET_PATH = "/"

fun Route.webSocketRoutes() {

    // Each dependency is fetched from the Koin root scope on first use, so the lookup happens
    // during the first connection rather than at route setup.
    val commands by lazy {
        @Suppress("DEPRECATION")
        getKoin().scopeRegistry.rootScope.get<WebSocketCommandLocator>()
    }
    val sender by lazy {
        @Suppress("DEPRECATION")
        getKoin().scopeRegistry.rootScope.get<BrowserSender>()
    }
    val connectionState by lazy {
        @Suppress("DEPRECATION")
        getKoin().scopeRegistry.rootScope.get<BrowserConnectionStateUpdater>()
    }
    val deviceDataDao by lazy {
        @Suppress("DEPRECATION")
        getKoin().scopeRegistry.rootScope.get<DeviceDataDao>()
    }
    val logger = KotlinLogging.logger {}

    // Logs exceptions escaping the incoming message flow; ping timeouts only as warnings
    val exceptionHandler = CoroutineExceptionHandler { _, e ->
        if (e is IOException &&
            e.message?.contains("ping", ignoreCase = true) == true
        ) {
            logger.warn(e) { "Unhandled exception in CE websocket: disconnecting due to ping timeout" }
        } else {
            logger.error(e) { "Unhandled exception in CE websocket" }
        }
    }

    webSocket(WEBSOCKET_PATH) {
        // Process incoming messages
        val incomingJob = incoming.receiveAsFlow()
            .onStart { connectionState.onConnect() }
            .onEach {
                // Tag log output with the device id while the message is handled,
                // restoring the previous MDC value afterwards
                val (key, deviceId) = deviceIdMDCKey to deviceDataDao.get().deviceId
                // Without a device id, the message is handled without touching the MDC.
                if (deviceId == null) {
                    try {
                        // Non-text frames are skipped. Decode or command failures are logged and
                        // swallowed, so one bad message does not end the flow.
                        val message = (it as? Frame.Text)?.run {
                            Json.decodeFromString(InputMessage.serializer(), readText())
                        } ?: return@onEach
                        commands.execute(message)
                    } catch (e: Throwable) {
                        logger.warn("Unable to process message", e)
                    }
                } else {
                    val previousValue = MDC.get(key)
                    try {
                        // Closing putCloseable removes the key, and the finally block then
                        // restores any earlier value. For example, if the MDC held A and the
                        // device id is B, handling runs with B, the key is removed, and A is put
                        // back.
                        MDC.putCloseable(key, deviceId).use { _ ->
                            try {
                                val message = (it as? Frame.Text)?.run {
                                    Json.decodeFromString(InputMessage.serializer(), readText())
                                } ?: return@onEach
                                commands.execute(message)
                            } catch (e: Throwable) {
                                logger.warn("Unable to process message", e)
                            }
                        }
                    } finally {
                        previousValue?.let { MDC.put(key, previousValue) }
                    }
                }
            }
            .onCompletion {
                // The completion cause is appended directly to the text and prints as null on a
                // normal close.
                logger.warn("WebSocket to browser was disconnected.$it")
                connectionState.onDisconnect()
            }
            .launchIn(CoroutineScope(coroutineContext + exceptionHandler))

        // Send data messages; each is JSON already. Stops when the browser disconnects. Started
        // undispatched, so it listens before the incoming loop reports the connection.
        val sendJob = launch(start = CoroutineStart.UNDISPATCHED) {
            sender.dataFlow.collect { message ->
                send(message)
            }
        }
        // The sender is cancelled whenever incoming processing completes, normally or not. Joining
        // it keeps the session open until then.
        incomingJob.invokeOnCompletion { sendJob.cancel() }
        sendJob.join()
    }
}
