package org.nortador.core.usecase

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.spacecontextservice.SpaceContextService
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.slf4j.Logger

/**
 * Sends SPACE_TENANT_PARTIAL_UPDATE whenever the agents, the focused agent or the locale change;
 * runs until cancelled.
 */
class PublishTenantsUseCase(
    private val spaceContextService: SpaceContextService,
    private val agents: StateFlow<Set<AgentRecord>>,
    private val foregroundAgents: StateFlow<ForegroundAgents>,
    private val context: StateFlow<LocalizationContext>,
    private val log: Logger,
) {
    suspend operator fun invoke() {
        combine(agents, foregroundAgents, context, ::Triple).distinctUntilChanged().collect { (agentSet, foreground, localization) ->
            runCatching { spaceContextService.updateTenants(agentSet, foreground, localization) }
                .onSuccess { log.debug("Published tenant with {} agents", agentSet.size) }
                .onFailure { log.warn("Failed to publish tenant", it) }
        }
    }
}
