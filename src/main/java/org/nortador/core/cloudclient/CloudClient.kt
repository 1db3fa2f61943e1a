package org.nortador.core.cloudclient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * A websocket connection to the cloud that reconnects until [disconnect] is called.
 */
interface CloudClient : CoroutineScope {
    val connectionState: StateFlow<ConnectionState>

    /**
     * Text frames received on the current connection.
     */
    val incoming: Flow<String>

    suspend fun connect(requestBuilder: suspend RequestBuilder.() -> Unit)

    /**
     * @throws PayloadTooBigException if [content] exceeds the frame size limit
     */
    suspend fun send(content: String)

    suspend fun disconnect()
}
