package org.nortador.core.usecase

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.core.model.AgentRecord
import org.nortador.core.spacecontextservice.SpaceContextService
import org.nortador.core.spacecontextservice.model.AgentContext
import org.nortador.core.webagentrouter.WebAgentRouter
import org.slf4j.Logger

/**
 * Sends AGENT_CONTEXT_UPDATE with the contexts of the local and browser agents whenever one
 * changes; runs until cancelled.
 */
class PublishContextUseCase(
    private val spaceContextService: SpaceContextService,
    private val webAgentRouter: WebAgentRouter?,
    private val agents: StateFlow<Set<AgentRecord>>,
    private val format: Json,
    private val log: Logger,
) {
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend operator fun invoke() {
        agents.flatMapLatest { records ->
            val local = records.mapNotNull { record ->
                record.agent.agentContext?.map { listOf(AgentContext(record.agentName, record.agentVersion, it)) }
            }
            val web = webAgentRouter?.webAgentRouterContext?.map { it?.let(::webContexts).orEmpty() }
            combineAll(local + listOfNotNull(web))
        }.distinctUntilChanged().collect { contexts ->
            runCatching { spaceContextService.updateContext(contexts) }
                .onSuccess { log.debug("Published context of {} agents", contexts.size) }
                .onFailure { log.warn("Failed to publish agent contexts", it) }
        }
    }

    private fun combineAll(flows: List<Flow<List<AgentContext>>>): Flow<List<AgentContext>> =
        if (flows.isEmpty()) flowOf(emptyList()) else combine(flows) { it.toList().flatten() }

    /**
     * Browser agents that send no version are published with an empty one.
     */
    private fun webContexts(json: String): List<AgentContext> =
        runCatching {
            format.parseToJsonElement(json).jsonArray.map { element ->
                val entry = element.jsonObject
                AgentContext(
                    entry.getValue("name").jsonPrimitive.content,
                    entry["version"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    entry["context"]?.jsonObject ?: JsonObject(emptyMap())
                )
            }
        }.onFailure { log.warn("Ignoring unreadable web agent context", it) }.getOrDefault(emptyList())
}
