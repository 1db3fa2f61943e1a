package org.nortador.core.spacecontextservice

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.Json
import org.nortador.agent.model.Message
import org.nortador.core.audio.SpeechSessionSegment
import org.nortador.core.cloudclient.CloudClient
import org.nortador.core.encryption.Encryptor
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.spacecontextservice.model.AgentContext
import org.nortador.core.spacecontextservice.model.GetAvailableAgentsResponse
import org.nortador.core.spacecontextservice.model.GetEncryptionKeyResponse
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.core.spacecontextservice.model.Transcript

/**
 * The space commands of the cloud protocol, over the [CloudClient] connection.
 */
interface SpaceContextService : CloudClient {
    val format: Json

    /**
     * Agent operations that the cloud sends to this client.
     */
    val messageStream: SharedFlow<Message>
    val transcriptionStream: SharedFlow<Transcript>

    /**
     * @return the id of the created space
     */
    suspend fun createSpace(agentSet: Set<AgentRecord>, foregroundAgents: ForegroundAgents, context: LocalizationContext): String

    /**
     * Joins the space of the client [peerId]; @return the space id
     */
    suspend fun joinSpace(peerId: String, agentSet: Set<AgentRecord>, foregroundAgents: ForegroundAgents, context: LocalizationContext): String
    suspend fun updateTenants(agentSet: Set<AgentRecord>, foregroundAgents: ForegroundAgents, context: LocalizationContext)
    suspend fun updateContext(context: List<AgentContext>)
    suspend fun deleteTenants()
    suspend fun getAvailableAgents(): GetAvailableAgentsResponse
    suspend fun getLocalCachedAvailableAgents(): GetAvailableAgentsResponse
    suspend fun getEncryptionKey(): GetEncryptionKeyResponse
    suspend fun sendSpeechSegment(segment: SpeechSessionSegment, encryptor: Encryptor)

    companion object {
        /**
         * How long a command waits for the cloud's reply.
         */
        val RESPONSE_TIMEOUT: Duration = 10.seconds
    }
}
