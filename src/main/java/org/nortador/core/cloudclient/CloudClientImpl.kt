/*
 * Keeps one managed WebSocket connection alive and exposes its state as a StateFlow. `connect`
 * cancels any running connection job under a mutex, sets the state to connecting and launches a
 * loop. That loop opens a session, publishes the connected state, waits for the close and opens a
 * new session, retrying failures with delays from `INFINITE_RETRY`. `incoming` follows whichever
 * connected state is current, and `send` writes only while connected. When the job ends, through
 * `disconnect` or a new `connect`, the state returns to idle and any open session is closed.
 */
package org.nortador.core.cloudclient

import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.nortador.common.RetryParams
import org.nortador.common.attemptError
import org.nortador.common.nextDelay
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class CloudClientImpl(
    private val sessionFactory: WebSocketSessionFactory,
    private val scope: CoroutineScope,
    internal val log: Logger = LoggerFactory.getLogger(CloudClientImpl::class.java)
) : CloudClient, CoroutineScope by scope {

    /**
     * Serialises `connect` and `disconnect`, so one managed job is replaced only after the
     * previous one has been cancelled and joined.
     */
    private val mutex = Mutex()

    private var managedConnection: Job? = null

    internal val _connectionState = MutableStateFlow<ConnectionState>(IdleImpl)
    override val connectionState = _connectionState.asStateFlow()

    /**
     * `transformLatest` drops the previous state's stream whenever the state changes, so
     * collectors move to the newest session's messages and receive nothing while not connected.
     */
    override val incoming: Flow<String>
        get() = _connectionState.transformLatest { state ->
            emitAll((state as? ConnectedImpl)?.incoming ?: emptyFlow())
        }

    override suspend fun connect(requestBuilder: suspend RequestBuilder.() -> Unit) {
        mutex.withLock {
            // Joining lets the old job finish before the new connecting state is written.
            managedConnection?.cancelAndJoin()

            _connectionState.update { ConnectingImpl() }
            managedConnection = start(requestBuilder)
        }
    }

    override suspend fun send(content: String) {
        val state = _connectionState.value as? ConnectedImpl
            ?: throw IllegalStateException("Failed to send, client not connected. Content: $content")

        // Ensure message doesn't exceed MAX_WS_PAYLOAD_SIZE
        val payloadSize = content.toByteArray().size
        if (payloadSize <= MAX_WS_PAYLOAD_SIZE) {
            state.session.send(content)
        } else {
            throw PayloadTooBigException(payloadSize)
        }
    }

    override suspend fun disconnect() {
        mutex.withLock {
            managedConnection?.cancelAndJoin()
            managedConnection = null
        }
    }

    private fun start(requestBuilder: suspend RequestBuilder.() -> Unit): Job {
        val job = scope.launch {
            // The flow completes after a normal close, so this loop starts a fresh session each
            // time until the job is cancelled.
            while (isActive) {
                webSocketSession(requestBuilder)
                    .retryWhen { cause, attempt ->
                        emit(ConnectingImpl(cause))

                        val duration = INFINITE_RETRY.nextDelay(attempt)
                        log.attemptError("Failed to connect", cause, attempt, INFINITE_RETRY)
                        delay(duration)
                        true
                    }
                    .collect { data -> _connectionState.update { data } }
            }
        }

        // Runs on every completion, including cancellation by `connect` or `disconnect`, so the
        // state falls back to idle and a live session gets closed.
        job.invokeOnCompletion {
            val previous = _connectionState.getAndUpdate { IdleImpl }
            if (previous is ConnectedImpl) {
                previous.close()
                log.warn("Forcefully disconnected")
            }
        }
        return job
    }

    private fun webSocketSession(block: suspend RequestBuilder.() -> Unit) = flow {
        log.debug("Awaiting connection...")
        val (value: WebSocketSession, duration) = measureTimedValue {
            sessionFactory.webSocketSession(block)
        }

        val state = ConnectedImpl(value)
        log.info("Connected after $duration.")
        emit(state)

        log.debug("Awaiting disconnection...")
        val (reason, closeDuration) = measureTimedValue {
            state.awaitClose()
        }
        log.warn("Disconnected after $closeDuration; reason: $reason")

        // Marks the gap between a normal close and the next session that the outer loop opens.
        emit(ConnectingImpl())
    }

    companion object {

        internal val INFINITE_RETRY = RetryParams(
            1.seconds,
            1.minutes
        )

        /**
         * 128 * 1,024 = 131,072 bytes.
         */
        internal const val MAX_WS_PAYLOAD_SIZE = 128 * 1_024
    }
}
