package org.nortador.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import org.nortador.agent.KeyEvent
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.spacecontextservice.SpaceContextService
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.core.webagentrouter.WebAgentRouter
import org.slf4j.Logger

/**
 * A client that joins the space of its peer, the primary client whose id [peerIdStream] gives.
 */
class SecondaryClientCore internal constructor(
    clientIdStream: StateFlow<String>,
    webAgentRouter: WebAgentRouter?,
    spaceContextService: SpaceContextService,
    localAgents: StateFlow<Set<AgentRecord>>,
    foregroundAgents: StateFlow<ForegroundAgents>,
    keyEventStream: Flow<KeyEvent>,
    context: StateFlow<LocalizationContext>,
    log: Logger,
    analyticsLogger: AnalyticsLogger,
    peerIdStream: StateFlow<String?>,
) : BaseClientCore(
    clientIdStream, webAgentRouter, spaceContextService, localAgents, foregroundAgents, keyEventStream, context, log, analyticsLogger
) {
    override val connectionState: StateFlow<ConnectionState> = spaceContextService.spaceConnectionState(log) {
        val peerId = peerIdStream.filterNotNull().first()
        spaceContextService.joinSpace(peerId, allAgents.value, foregroundAgents.value, context.value)
    }
}
