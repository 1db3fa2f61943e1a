/*
 * Opens an OkHttp WebSocket and suspends until the connection either opens or fails, turning
 * listener callbacks into a coroutine result. The factory class only forwards to the OkHttpClient
 * extension, which builds the request from the caller's RequestBuilder block. After onOpen creates
 * the session, the same listener keeps feeding it: text and binary frames go into its shared flow,
 * and close or failure events complete its close-reason deferred. Cancelling the waiting coroutine
 * cancels the socket.
 */
package org.nortador.core.cloudclient

import okhttp3.OkHttpClient
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Response as OkResponse
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.logging.HttpLoggingInterceptor
import okio.ByteString

class OkhttpWebSocketSessionFactory(
    private val httpClient: OkHttpClient = defaultHttpClient(),
    private val log: Logger = LoggerFactory.getLogger(OkhttpWebSocketSessionFactory::class.java)
) : WebSocketSessionFactory {

    override suspend fun webSocketSession(requestBuilder: suspend RequestBuilder.() -> Unit): WebSocketSession {
        return httpClient.webSocketSession(requestBuilder, log)
    }
}

internal suspend fun OkHttpClient.webSocketSession(
  requestBuilder: suspend RequestBuilder.() -> Unit,
  log: Logger,
): WebSocketSession {
  // The builder block runs to completion before the socket is created, so an exception thrown
  // inside it means no connection is attempted.
  val request = RequestBuilder().apply { requestBuilder() }.builder.build()
  return suspendCancellableCoroutine { continuation ->
    val webSocket =
      newWebSocket(
        request,
        object : WebSocketListener() {
          // Assigned in onOpen; onFailure checks isInitialized because a failure can arrive before
          // any session exists.
          lateinit var session: OkhttpWebSocketSession
          override fun onOpen(webSocket: WebSocket, response: OkResponse) {
            log.info("Connection open; response: $response")
            // With replay 0 and 8 extra buffer slots, tryEmit in onMessage succeeds while
            // subscribers lag by at most 8 messages and returns false beyond that; with no
            // subscriber at all, emitted messages are not kept.
            session =
              OkhttpWebSocketSession(
                webSocket = webSocket,
                incomingToProcess =
                  MutableSharedFlow(
                    replay = 0,
                    extraBufferCapacity = 8,
                  ),
                closeReasonRef = CompletableDeferred(),
                log = log,
              )
            // Resumes the suspended caller, so the connect call returns only once the socket is
            // open.
            continuation.resume(session)
          }

          override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            log.warn("Connection closing; code: $code, reason: $reason.")
            // Answers the peer's close frame with the normal closure code 1000 so OkHttp can
            // finish the close handshake and then call onClosed.
            webSocket.close(1000, null)
          }

          override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            log.warn("Connection closed; code: $code, reason: $reason.")
            // Completes the deferred that the session uses to report why the connection ended.
            session.closeReasonRef.complete(CloseReason(code, reason))
          }

          override fun onFailure(webSocket: WebSocket, t: Throwable, response: OkResponse?) {
            log.error("Connection failure; response: $response", t)
            // A failure before onOpen fails the connect call: with an HTTP response, its code and
            // message are wrapped in FailureResponse, otherwise the throwable is passed on
            // unchanged; after onOpen, it only completes the close reason if nothing completed it
            // yet.
            if (!::session.isInitialized) {
              if (response != null) {
                continuation.resumeWithException(
                  FailureResponse(
                    t,
                    org.nortador.core.cloudclient.Response(
                      response.code,
                      response.message,
                    ),
                  )
                )
              } else {
                continuation.resumeWithException(t)
              }
            } else if (session.closeReasonRef.isActive) {
              // Closed abnormally
              session.closeReasonRef.complete(CloseReason(1006, t.message ?: ""))
            }
          }

          override fun onMessage(webSocket: WebSocket, text: String) {
            // Whitespace-only frames are dropped and never reach the flow.
            if (text.isBlank()) {
              log.trace("Ignoring empty incoming message")
              return
            }
            log.debug("Incoming message: '$text'")
            if (!session.incomingToProcess.tryEmit(text)) {
              log.error("Failed to emit incoming message: '$text'")
            }
          }

          override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Binary frames are decoded as UTF-8 and then handled exactly like text frames,
            // including the blank check.
            onMessage(webSocket, bytes.utf8())
          }
        },
      )
    // If the caller is cancelled while still waiting for onOpen, the socket is cancelled too.
    continuation.invokeOnCancellation { webSocket.cancel() }
  }
}

/**
 * Logs full request and response bodies and pings every 10 seconds; if a pong is not received in
 * time, OkHttp fails the socket, which reaches onFailure.
 */
internal fun defaultHttpClient() =
  OkHttpClient.Builder()
    .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY })
    .pingInterval(10, TimeUnit.SECONDS)
    .build()
