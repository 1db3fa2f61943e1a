/*
 * Keeps the agent records and the focused/active agent state as state flows, refreshed from
 * context messages. Each update sets the version of the agents named in the messages, then picks
 * the focused agent from the messages' focus flags. If no focus comes out of that, it falls back
 * to the overlay and timer-sound state. A coroutine started at construction feeds the three
 * internal contexts through the same update whenever either overlay's visibility changes.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.model.asRecord
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.ContextMessage
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.ObservableAgentWrapper
import org.nortador.sharedui.annotations.AnnotationsOverlayState
import org.nortador.sharedui.screenselection.SpotlightOverlayState
import org.nortador.timers.domain.ExtendedTimersBL

internal class AgentRepositoryImpl(
    agents: List<DesktopAppAgent>,
    private val annotationsOverlayState: AnnotationsOverlayState,
    private val spotlightOverlayState: SpotlightOverlayState,
    private val extendedTimersBL: ExtendedTimersBL,
    scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
): AgentRepository {
    private val logger = KotlinLogging.logger {}

    private val wrappedAgents = agents.map { ObservableAgentWrapper(it) }.toSet()

    private val _agentStream = MutableStateFlow(wrappedAgents.map { it.asRecord() }.toSet())
    override val agentStream = _agentStream.asStateFlow()

    /**
     * Starts with every wrapped agent's name in the active set.
     */
    private val _foregroundAgentStream = MutableStateFlow(ForegroundAgents(active = wrappedAgents.map { it.agentName }.toSet()))
    override val foregroundAgentStream = _foregroundAgentStream.asStateFlow()

    /**
     * combine emits once both visibility flows have a value, then again on each change of either,
     * so every emission runs updateAgentData.
     */
    private val internalAppsFocusJob: Job = scope.launch {
        combine(
            annotationsOverlayState.isVisible(),
            spotlightOverlayState.isVisible()
        ) { annotationsVisibility, spotlightVisible -> getContextFromInternalApps(annotationsVisibility, spotlightVisible).let {
            updateAgentData(it)
        }
        }.collect()
    }

    override fun updateAgentData(agentInfo: Collection<ContextMessage>) {
        // Only records whose agentName matches a message change, taking that message's version;
        // single throws if two messages share a name.
        _agentStream.update { old ->
            old.map { existing -> if (agentInfo.any { it.name == existing.agentName })
                (existing.agent as DesktopAppAgent)
                    .apply { agentVersion = agentInfo.single { it.name == existing.agentName }.version }
                    .asRecord() else existing
            }.toSet()
        }
        // If the messages give no focus but something was focused before, focus is recomputed from
        // the internal apps at the current overlay values. Example: with A focused, messages for A
        // and B with no focus give null; if annotations are visible and no timer sound plays, the
        // result is DesktopAnnotationsAgent.
        _foregroundAgentStream.update {
            val oldFocused = it.focused
            (getNewFocused(agentInfo, it.focused) ?: if (it.focused != null) getNewFocused(
                getContextFromInternalApps(annotationsOverlayState.isVisible().value, spotlightOverlayState.isVisible().value)
            ) else null)
                .let { newFocused ->
                    if (oldFocused != newFocused) {
                        logger.debug { "Changing focus: new value: ${newFocused ?: "none"}" }
                        // The new active set is every agent except the newly focused one.
                        ForegroundAgents(
                            focused = newFocused,
                            active = it.all.filterNot { it.agentId == newFocused }.map { it.agentId }.toSet()
                        )
                    } else {
                        it
                    }
                }
        }
    }

    /**
     * focus is a getter, so isPlayingSound is read when the message is checked, not when the list
     * is built. While a sound plays only OriginTimer claims focus; otherwise annotations precede
     * spotlight and win when both are visible.
     */
    private fun getContextFromInternalApps(annotationsVisibility: Boolean, spotlightVisible: Boolean) = listOf(
        object : ContextMessage {
            override val name = "DesktopAnnotationsAgent"
            override val version = "1.0.0"
            override val focus: Boolean
                get() = annotationsVisibility && !extendedTimersBL.isPlayingSound()
        },
        object : ContextMessage {
            override val name = "DesktopSpotlightAgent"
            override val version = "1.0.0"
            override val focus: Boolean
                get() = spotlightVisible && !extendedTimersBL.isPlayingSound()
        },
        object : ContextMessage {
            override val name = "OriginTimer"
            override val version = "1.3.2"
            override val focus: Boolean
                get() = extendedTimersBL.isPlayingSound()
        }
    )

    /**
     * The fold starts from the previous holder. The first message with focus returns its name at
     * once, through a non-local return. A message naming the current holder without focus clears
     * it to null. Example: previous B with [B unfocused, C focused] gives C, and [B unfocused, C
     * unfocused] gives null.
     */
    private fun getNewFocused(agentContext: Collection<ContextMessage>, previouslyFocused: String? = null): String? = agentContext.fold<_, String?>(previouslyFocused) { acc, it ->
        if (it.focus) return it.name else if (it.name == acc) null else acc
    }
}
