package org.nortador.core.cloudclient

import kotlinx.coroutines.flow.Flow

interface WebSocketSession {
    val incoming: Flow<String>
    suspend fun send(content: String)
    suspend fun awaitClose(): CloseReason
    fun close()
}

fun interface WebSocketSessionFactory {
    /**
     * Opens a session for the request that [requestBuilder] describes; suspends until it is open.
     */
    suspend fun webSocketSession(requestBuilder: suspend RequestBuilder.() -> Unit): WebSocketSession
}

data class CloseReason(val code: Int, val reason: String)
