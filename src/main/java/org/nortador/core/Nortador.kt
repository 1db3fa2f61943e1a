package org.nortador.core

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.nortador.agent.KeyEvent
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.analytics.DefaultAnalyticsLoggerImpl
import org.nortador.core.cloudclient.CloudClientImpl
import org.nortador.core.cloudclient.OkhttpWebSocketSessionFactory
import org.nortador.core.cloudclient.WebSocketSessionFactory
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.spacecontextservice.SpaceContextServiceImpl
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.core.webagentrouter.WebAgentRouter
import org.slf4j.LoggerFactory

/**
 * Builds client cores. Every core identifies itself with [deviceId]; once built it is idle until
 * connect is called.
 */
object Nortador {
    private val log = LoggerFactory.getLogger(ClientCore::class.java)

    /**
     * Commands carry their "action" as a default value, so defaults are encoded.
     */
    internal val format = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun primary(
        hostOs: String,
        deviceName: String,
        appNameForBackend: String,
        appVersion: String,
        authStream: Flow<Any?>,
        deviceId: String,
        alternateId: String?,
        router: WebAgentRouter?,
        agentStream: StateFlow<Set<AgentRecord>>,
        foregroundAgentStream: StateFlow<ForegroundAgents>,
        keyEventStream: Flow<KeyEvent>,
        webSocketSessionFactory: WebSocketSessionFactory = OkhttpWebSocketSessionFactory(),
        analyticsLogger: AnalyticsLogger = DefaultAnalyticsLoggerImpl(),
        localizationContext: StateFlow<LocalizationContext> = MutableStateFlow(LocalizationContext()),
    ): PrimaryClientCore {
        val clientId = MutableStateFlow(deviceId)
        val service = spaceContextService(
            webSocketSessionFactory.withClientHeaders(deviceId, "$appNameForBackend/$appVersion ($hostOs)"),
            hostOs, SpaceContextServiceImpl.ROLE_PRIMARY, alternateId, deviceName, clientId
        )
        return PrimaryClientCore(
            clientId, router, service, agentStream, foregroundAgentStream, keyEventStream, localizationContext, log, analyticsLogger
        ).started(authStream)
    }

    fun secondary(
        hostOs: String,
        deviceName: String,
        authStream: Flow<Any?>,
        deviceId: String,
        alternateId: String?,
        peerIdStream: StateFlow<String?>,
        router: WebAgentRouter?,
        agentStream: StateFlow<Set<AgentRecord>>,
        foregroundAgentStream: StateFlow<ForegroundAgents>,
        keyEventStream: Flow<KeyEvent>,
        webSocketSessionFactory: WebSocketSessionFactory = OkhttpWebSocketSessionFactory(),
        analyticsLogger: AnalyticsLogger = DefaultAnalyticsLoggerImpl(),
        localizationContext: StateFlow<LocalizationContext> = MutableStateFlow(LocalizationContext()),
    ): SecondaryClientCore {
        val clientId = MutableStateFlow(deviceId)
        val service = spaceContextService(
            webSocketSessionFactory.withClientHeaders(deviceId, hostOs), hostOs, SpaceContextServiceImpl.ROLE_SECONDARY, alternateId, deviceName, clientId
        )
        return SecondaryClientCore(
            clientId, router, service, agentStream, foregroundAgentStream, keyEventStream, localizationContext, log, analyticsLogger, peerIdStream
        ).started(authStream)
    }

    private fun spaceContextService(
        factory: WebSocketSessionFactory,
        platform: String,
        role: String,
        alternateId: String?,
        name: String,
        clientId: StateFlow<String>,
    ): SpaceContextServiceImpl {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, t ->
            log.error("Unhandled error in client core", t)
        })
        return SpaceContextServiceImpl(CloudClientImpl(factory, scope), platform, role, alternateId, name, format, clientId)
    }

    /**
     * The cloud addresses this client's agents by the client id it connects with.
     */
    private fun WebSocketSessionFactory.withClientHeaders(clientId: String, userAgent: String) = WebSocketSessionFactory { block ->
        webSocketSession {
            addHeader("client-id", clientId)
            addHeader("User-Agent", userAgent)
            block()
        }
    }

    /**
     * Starts routing, and disconnects when the user signs out (the auth stream turns null).
     */
    private fun <T : BaseClientCore> T.started(authStream: Flow<Any?>): T = apply {
        initializeBaseCoreClient()
        launch { authStream.drop(1).filter { it == null }.collect { disconnect() } }
    }
}
