package org.nortador.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import org.nortador.agent.KeyEvent
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.analytics.AnalyticsSpeechSessionResultLogger
import org.nortador.core.audio.AudioFormat
import org.nortador.core.audio.SpeechSession
import org.nortador.core.audio.SpeechSessionFactory
import org.nortador.core.audio.SpeechSessionFactoryImpl
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.spacecontextservice.SpaceContextService
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.core.spacecontextservice.model.Transcript
import org.nortador.core.usecase.EncryptorLifecycleUseCase
import org.nortador.core.webagentrouter.WebAgentRouter
import org.slf4j.Logger

/**
 * The client that creates the space. It holds the render agent and streams speech sessions.
 */
class PrimaryClientCore internal constructor(
    clientIdStream: StateFlow<String>,
    webAgentRouter: WebAgentRouter?,
    spaceContextService: SpaceContextService,
    localAgents: StateFlow<Set<AgentRecord>>,
    foregroundAgents: StateFlow<ForegroundAgents>,
    keyEventStream: Flow<KeyEvent>,
    context: StateFlow<LocalizationContext>,
    log: Logger,
    analyticsLogger: AnalyticsLogger,
) : BaseClientCore(
    clientIdStream, webAgentRouter, spaceContextService, localAgents, foregroundAgents, keyEventStream, context, log, analyticsLogger
), SpeechSessionFactory {

    override val connectionState: StateFlow<ConnectionState> = spaceContextService.spaceConnectionState(log) {
        spaceContextService.createSpace(allAgents.value, foregroundAgents.value, context.value)
    }

    private val encryptorLifecycleUseCase = EncryptorLifecycleUseCase(spaceContextService)
    private val speechSessionFactory = SpeechSessionFactoryImpl(
        spaceContextService, encryptorLifecycleUseCase, AnalyticsSpeechSessionResultLogger(analyticsLogger)
    )

    val transcriptionStream: SharedFlow<Transcript> get() = spaceContextService.transcriptionStream

    init {
        launch {
            connectionState.filter { it.isSpaceContextAvailable() }.collect {
                runCatching { encryptorLifecycleUseCase.refresh() }.onFailure { log.warn("No audio encryption key", it) }
            }
        }
    }

    override fun create(audioConfig: AudioFormat): SpeechSession = speechSessionFactory.create(audioConfig)
}
