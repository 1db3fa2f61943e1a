package org.nortador.desktopapp.coresdk.agent

import kotlinx.coroutines.flow.StateFlow
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.ForegroundAgents

/**
 * The agents of this device as the client core publishes them, and which of them holds the focus.
 */
interface AgentRepository {
    val agentStream: StateFlow<Set<AgentRecord>>
    val foregroundAgentStream: StateFlow<ForegroundAgents>

    /**
     * Takes versions and focus from the contexts the browser extension and the overlays report.
     */
    fun updateAgentData(agentInfo: Collection<ContextMessage>)
}
