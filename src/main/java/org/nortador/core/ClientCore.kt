package org.nortador.core

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterIsInstance
import org.nortador.agent.ActionDispatcher
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.core.render.Render
import org.nortador.core.spacecontextservice.model.FinalTranscript
import org.nortador.core.spacecontextservice.model.Transcript

/**
 * The client's link to the cloud space: it connects, keeps the space and routes agent operations.
 */
interface ClientCore : GetActionDispatcher {
    val clientIdStream: StateFlow<String>
    val analyticsLogger: AnalyticsLogger
    val connectionState: StateFlow<ConnectionState>

    /**
     * What the cloud and the local agents ask to show to the user.
     */
    val renderStream: SharedFlow<Render>

    suspend fun getActionDispatcher(requestId: String): ActionDispatcher
    suspend fun connect(requestBuilder: suspend RequestBuilder.() -> Unit)
    suspend fun disconnect()
}

interface GetActionDispatcher {
    /**
     * A dispatcher using the agents last listed by the cloud, without asking it again.
     */
    suspend fun getActionDispatcherForLocalDevice(requestId: String = UUID.randomUUID().toString()): ActionDispatcher
}

sealed interface ConnectionState

/**
 * Connected to the cloud; [spaceId] is null until the space is created or joined.
 */
data class Connected(val spaceId: String?) : ConnectionState

data class Connecting(val cause: Throwable? = null) : ConnectionState

data object Idle : ConnectionState

fun ConnectionState.isSpaceContextAvailable(): Boolean = this is Connected && spaceId != null

@JvmName("isSpaceContextAvailableOf")
fun isSpaceContextAvailable(state: ConnectionState): Boolean = state.isSpaceContextAvailable()

fun Flow<Transcript>.finalTranscripts(): Flow<FinalTranscript> = filterIsInstance()
