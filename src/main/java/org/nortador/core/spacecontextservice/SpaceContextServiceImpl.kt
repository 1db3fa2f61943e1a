/*
 * Runs a client's side of a shared space over a cloud connection by sending JSON commands and
 * reading JSON text replies from one incoming stream. Every command is encoded with format and
 * sent through send. Commands that expect an answer subscribe to the decoded or filtered incoming
 * stream before sending and return the first matching message. The agent list is kept in a cache
 * that each agent query refreshes, including the one after creating or joining a space. Speech
 * segments are wrapped with the client id, a per-instance stream id and a timestamp, and frames
 * are encrypted before sending.
 */
package org.nortador.core.spacecontextservice

import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.shareIn
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.agent.model.Message
import org.nortador.core.audio.EndSegment
import org.nortador.core.audio.FrameSegment
import org.nortador.core.audio.SpeechSessionSegment
import org.nortador.core.audio.StartSegment
import org.nortador.core.cloudclient.CloudClient
import org.nortador.core.encryption.Encryptor
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.spacecontextservice.model.AgentContext
import org.nortador.core.spacecontextservice.model.AgentContextUpdateCommand
import org.nortador.core.spacecontextservice.model.GetAvailableAgentsCommand
import org.nortador.core.spacecontextservice.model.GetAvailableAgentsResponse
import org.nortador.core.spacecontextservice.model.GetEncryptionKeyCommand
import org.nortador.core.spacecontextservice.model.GetEncryptionKeyResponse
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.core.spacecontextservice.model.ProcessSpeechSessionSegment
import org.nortador.core.spacecontextservice.model.SpaceAgent
import org.nortador.core.spacecontextservice.model.SpaceCreateCommand
import org.nortador.core.spacecontextservice.model.SpaceJoinCommand
import org.nortador.core.spacecontextservice.model.SpaceTenantUpdateCommand
import org.nortador.core.spacecontextservice.model.SpaceTenantsDeleteCommand
import org.nortador.core.spacecontextservice.model.Transcript
import org.nortador.core.spacecontextservice.model.TranscriptionUpdate
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SpaceContextServiceImpl(
    private val cloudClient: CloudClient,
    private val platform: String,
    private val role: String,
    private val alternateId: String?,
    private val name: String,
    override val format: Json,
    internal val clientIdStream: StateFlow<String?>,
    private val uniqueId: String = UUID.randomUUID().toString().take(8),
    private val now: () -> Instant = Instant::now,
    internal val log: Logger = LoggerFactory.getLogger(SpaceContextService::class.java)
) : SpaceContextService, CloudClient by cloudClient {

    /**
     * Null until the first getAvailableAgents succeeds, and it is never cleared or expired
     * afterwards.
     */
    private var cachedAvailableAgents: GetAvailableAgentsResponse? = null

    /**
     * Shared from the start, so a command's reply reaches a waiter that subscribed before sending.
     */
    override val incoming: SharedFlow<String> = cloudClient.incoming.shareIn(this, SharingStarted.Eagerly)

    /**
     * WhileSubscribed runs the upstream only while someone collects, so messages that arrive with
     * no collector are not kept. Only messages that decode as Message and have a negative
     * responseCode pass.
     */
    override val messageStream: SharedFlow<Message> = incoming.map<Message>()
        .filter { it.responseCode < 0 }
        .shareIn(this, SharingStarted.WhileSubscribed())

    /**
     * Eagerly starts collecting at construction. The map with a lambda is the library operator,
     * not the private no-argument decoder below.
     */
    override val transcriptionStream: SharedFlow<Transcript> = incoming.map<TranscriptionUpdate>()
        .map { it.data }
        .shareIn(this, SharingStarted.Eagerly)

    /**
     * The reply is the first incoming message with a spaceId string, whatever command it answers.
     * The agent cache is then refreshed before the id is returned.
     */
    override suspend fun createSpace(
        agentSet: Set<AgentRecord>,
        foregroundAgents: ForegroundAgents,
        context: LocalizationContext
    ): String =
        incoming.mapSpaceId().sendAndAwaitResponse(
            SpaceCreateCommand(
                tenant = SpaceCreateCommand.Tenant(
                    name = name,
                    alternateId = alternateId,
                    role = role,
                    context = context,
                    agents = agentSet.toSpaceAgentList(foregroundAgents)
                )
            )
        ).also {
            // A failure here propagates out of createSpace even though the space was already
            // created.
            getAvailableAgents()
        }

    /**
     * Resolves the same way as createSpace. peerId is sent as peerAlternateId.
     */
    override suspend fun joinSpace(
        peerId: String,
        agentSet: Set<AgentRecord>,
        foregroundAgents: ForegroundAgents,
        context: LocalizationContext
    ): String =
        incoming.mapSpaceId().sendAndAwaitResponse(
            SpaceJoinCommand(
                name = name,
                role = role,
                context = context,
                agents = agentSet.toSpaceAgentList(foregroundAgents),
                alternateId = alternateId,
                peerAlternateId = peerId
            )
        ).also {
            getAvailableAgents()
        }

    /**
     * This and the next two commands only send. No reply is awaited.
     */
    override suspend fun updateTenants(
        agentSet: Set<AgentRecord>,
        foregroundAgents: ForegroundAgents,
        context: LocalizationContext
    ) =
        send(
            format.encodeToString(
                SpaceTenantUpdateCommand(
                    name = name,
                    role = role,
                    context = context,
                    alternateId = alternateId,
                    agents = agentSet.toSpaceAgentList(foregroundAgents)
                )
            )
        )

    override suspend fun updateContext(context: List<AgentContext>) =
        send(format.encodeToString(AgentContextUpdateCommand(contextData = context)))

    override suspend fun deleteTenants() =
        send(format.encodeToString(SpaceTenantsDeleteCommand()))

    /**
     * The explicit type arguments pick both the command serializer and the reply type. The first
     * incoming message that decodes as GetAvailableAgentsResponse counts as the answer.
     */
    override suspend fun getAvailableAgents(): GetAvailableAgentsResponse =
        sendAndAwaitResponse<_, GetAvailableAgentsResponse>(
            GetAvailableAgentsCommand()
        ).also {
            cachedAvailableAgents = it.copy()
        }

    override suspend fun getEncryptionKey(): GetEncryptionKeyResponse =
        sendAndAwaitResponse<_, GetEncryptionKeyResponse>(
            GetEncryptionKeyCommand()
        )

    /**
     * format.run makes encodeToString below the Json instance's member.
     */
    override suspend fun sendSpeechSegment(segment: SpeechSessionSegment, encryptor: Encryptor): Unit = format.run {
        // Throws IllegalStateException before anything is sent if no client id has been published
        // yet.
        val clientId = clientIdStream.value ?: error("Client ID not available")
        // Example: clientId "c1", uniqueId "1a2b3c4d" and ordinal 2 give
        // "client:c1;uuid:1a2b3c4d;session:2".
        val streamId = "client:$clientId;uuid:$uniqueId;session:${segment.ordinal}"
        val sequence = segment.index
        // Epoch milliseconds sent as a decimal string.
        val instant = now().toEpochMilli().toString()
        // Start carries the encryptor's public key and encrypted symmetric key. A missing language
        // tag falls back to the JVM default locale, such as "en-US". Frame bytes are
        // Base64-encoded first, and that text is what gets encrypted.
        val payload = when (segment) {
            is StartSegment -> ProcessSpeechSessionSegment.Start(
                requestId = segment.requestId,
                sampleRate = segment.audioFormat.sampleRate,
                languageTag = segment.audioFormat.languageTag ?: Locale.getDefault().toLanguageTag(),
                channelCount = segment.audioFormat.channels,
                encoding = segment.audioFormat.encoding,
                publicKey = encryptor.publicKey,
                symmetricPasswordEncrypted = encryptor.symmetricKeyEncrypted
            )

            is FrameSegment -> Base64.getEncoder().encodeToString(segment.frame).let { data ->
                ProcessSpeechSessionSegment.Frame(encryptor.encrypt(data))
            }

            is EndSegment -> ProcessSpeechSessionSegment.End
        }
        ProcessSpeechSessionSegment(
            data = ProcessSpeechSessionSegment.Data(
                clientId = clientId,
                streamId = streamId,
                index = sequence,
                time = instant,
                content = payload
            )
        ).let { send(encodeToString(it)) }
    }

    /**
     * Only hits the network when the cache is empty, and that call fills the cache.
     */
    override suspend fun getLocalCachedAvailableAgents(): GetAvailableAgentsResponse =
        cachedAvailableAgents ?: getAvailableAgents()

    private fun Set<AgentRecord>.toSpaceAgentList(
        foregroundAgents: ForegroundAgents
    ): List<SpaceAgent> = map {
        // Every agent gets this service's platform. Only the interaction level varies per agent.
        SpaceAgent(
            name = it.agentName,
            version = it.agentVersion,
            platform = platform,
            interactionLevel = foregroundAgents.interactionLevelOf(it.agentName)
        )
    }

    /**
     * focused is checked first, so an agent that is both focused and listed in other gets
     * FOREGROUND. A name in neither gets UNKNOWN.
     */
    private fun ForegroundAgents.interactionLevelOf(agentId: String) = when (agentId) {
        focused -> INTERACTION_LEVEL_FOREGROUND
        in other -> INTERACTION_LEVEL_BACKGROUND
        else -> INTERACTION_LEVEL_UNKNOWN
    }

    // Keeps only incoming messages that carry a space id.
    private fun Flow<String>.mapSpaceId(): Flow<String> = mapNotNull {
        // Example: {"spaceId":"abc"} yields "abc". A null or absent spaceId, or text that is not a
        // JSON object, yields null and is skipped.
        runCatching { format.parseToJsonElement(it).jsonObject["spaceId"]?.jsonPrimitive?.contentOrNull }.getOrNull()
    }

    /**
     * Waits on every incoming message decoded as R, not only replies to this command.
     */
    private suspend inline fun <reified T, reified R> sendAndAwaitResponse(params: T): R =
        incoming.map<R>().sendAndAwaitResponse(params)

    // Subscribes to the responses before sending, so the reply cannot be missed.
    private suspend inline fun <reified T, reified R> Flow<R>.sendAndAwaitResponse(params: T): R = coroutineScope {
        // Starts the wait on the reply flow before the command goes out.
        val response = firstAsync(this@sendAndAwaitResponse)
        send(format.encodeToString(params))
        // Inside coroutineScope, a failing send cancels the pending wait instead of leaving it
        // running.
        response.await()
    }

    // Decodes incoming messages, skipping those that are not of the requested type.
    private inline fun <reified T> Flow<String>.map(): Flow<T> = mapNotNull {
        runCatching { format.decodeFromString<T>(it) }.getOrNull()
    }

    companion object {
        /**
         * Values sent as SpaceAgent.interactionLevel.
         */
        private const val INTERACTION_LEVEL_FOREGROUND = "FOREGROUND"
        private const val INTERACTION_LEVEL_BACKGROUND = "BACKGROUND"
        private const val INTERACTION_LEVEL_UNKNOWN = "UNKNOWN"

        const val ROLE_PRIMARY = "PRIMARY"
        const val ROLE_SECONDARY = "SECONDARY"
    }
}
