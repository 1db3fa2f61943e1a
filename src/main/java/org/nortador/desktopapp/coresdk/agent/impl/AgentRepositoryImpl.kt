/*
 * Keeps two state streams: the desktop agents' records with their reported versions, and which
 * agent is in the foreground. Context messages, either passed in from outside or built here for
 * the annotations overlay, the spotlight overlay and the timer, go through updateAgentData. That
 * method rewrites versions first and then recomputes focus. A background job in the given scope
 * repeats this whenever either overlay's visibility changes, so both streams are also written from
 * that scope.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import mu.KLogger
import mu.KotlinLogging
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.model.asRecord
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.ContextMessage
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.sharedui.annotations.AnnotationsOverlayState
import org.nortador.sharedui.screenselection.SpotlightOverlayState
import org.nortador.timers.domain.ExtendedTimersBL

class AgentRepositoryImpl(
    agents: List<DesktopAppAgent>,
    private val annotationsOverlayState: AnnotationsOverlayState,
    private val spotlightOverlayState: SpotlightOverlayState,
    internal val extendedTimersBL: ExtendedTimersBL,
    scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
): AgentRepository {

    private val logger: KLogger = KotlinLogging.logger {}
    private val allAgents: Set<DesktopAppAgent> = agents.toSet()
    private val _agentStream = MutableStateFlow(allAgents.map { it.asRecord() }.toSet())
    override val agentStream: StateFlow<Set<AgentRecord>> = _agentStream.asStateFlow()

    /**
     * Every agent name starts out in all.
     */
    private val _foregroundAgentStream = MutableStateFlow(
        ForegroundAgents(
            all = allAgents.map { it.agentName }.toSet()
        )
    )

    // Re-evaluates focus whenever an internal overlay changes its visibility
    private val internalAppsFocusJob: Job = scope.launch {
        // Both sources are StateFlows, so combine emits once at launch and then on each change;
        // collect only drains the Unit results of the lambda.
        combine(
            annotationsOverlayState.isVisible,
            spotlightOverlayState.isVisible
        ) { annotationsVisible, spotlightVisible ->
            updateAgentData(getContextFromInternalApps(annotationsVisible, spotlightVisible))
        }.collect()
    }

    override val foregroundAgentStream: StateFlow<ForegroundAgents> =
        _foregroundAgentStream.asStateFlow()

    override fun updateAgentData(agentInfo: Collection<ContextMessage>) {

        // Update version data
        _agentStream.update { oldValue ->
            oldValue.map { agentRecord ->
                when {
                    // A record with no matching message keeps its old version. A match mutates the
                    // agent object itself and then rebuilds its record. More than one message with
                    // the same name makes single throw.
                    agentInfo.none { it.name == agentRecord.agentName } -> agentRecord
                    else -> {
                        (agentRecord.agent as DesktopAppAgent).also {
                            it.agentVersion = agentInfo.single { it.name == agentRecord.agentName }.version
                        }.asRecord()
                    }
                }
            }.toSet()
        }

        _foregroundAgentStream.update { oldValue ->
            val newFocused = getNewFocused(agentInfo, oldValue.focused).let {
                when {
                    it != null -> it
                    oldValue.focused == null -> null
                    else -> getNewFocused(
                        getContextFromInternalApps(
                            annotationsOverlayState.isVisible.value,
                            spotlightOverlayState.isVisible.value
                        ), null
                    )
                }
            }
            when (oldValue.focused) {
                // When focus is unchanged, the old value is returned and no new state is built.
                // Otherwise all holds every name except the focused one.
                newFocused -> oldValue
                else -> {
                    logger.debug { "Changing focus: new value: ${newFocused ?: "none"}" }
                    ForegroundAgents(
                        focused = newFocused,
                        all = allAgents.map { it.agentName }.filter { it != newFocused }
                            .toSet()
                    )
                }
            }
        }

    }

    /**
     * Order matters because getNewFocused takes the first focused entry, so annotations wins over
     * spotlight, which wins over the timer. The overlay flags are captured at call time, while the
     * timer's focus calls isPlayingSound on every read.
     */
    internal fun getContextFromInternalApps(annotationsVisible: Boolean, spotlightVisible: Boolean): List<ContextMessage> {

        val annotationsAgent = object: ContextMessage {
            override val name: String = "Annotations"
            override val version: String = "1.0.0"
            override val focus: Boolean
                get() = annotationsVisible
        }
        val spotlightAgent = object: ContextMessage {
            override val name: String = "Spotlight"
            override val version: String = "1.0.0"
            override val focus: Boolean
                get() = spotlightVisible
        }
        val extendedTimersAgent = object: ContextMessage {
            override val name: String = "OriginTimer"
            override val version: String = "1.3.2"
            override val focus: Boolean
                get() = extendedTimersBL.isPlayingSound()

        }

        return listOf(annotationsAgent, spotlightAgent, extendedTimersAgent)
    }

    /**
     * Returns the name of the first focused message. If none is focused, the previous name is kept
     * unless it appears in the list, which means it reported losing focus and yields null. For
     * example, a previous OriginTimer with all three internal entries unfocused gives null.
     */
    private fun getNewFocused(agentContext: Collection<ContextMessage>, previouslyFocused: String?): String? {
        var tmpResult: String? = previouslyFocused
        agentContext.forEach {
            when {
                it.focus -> {
                    return it.name
                }
                it.name == previouslyFocused -> tmpResult = null
            }
        }
        return tmpResult
    }

}
