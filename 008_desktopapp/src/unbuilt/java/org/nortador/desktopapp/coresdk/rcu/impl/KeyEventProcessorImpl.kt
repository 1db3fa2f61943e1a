/*
 * Routes remote-control key events from the button provider to desktop agents. start launches one
 * collector that handles each event in turn. It drops the event when there is no peer id, and
 * masks restricted codes as IGNORED when restrictions are on. It then emits the event to
 * keyEventPropagator subscribers and sends it to the routine agent, the focused or default agent,
 * or the first agent that manages the code. The air-mouse flag and the restriction flag are shared
 * state that change how later events are routed.
 */
package org.nortador.desktopapp.coresdk.rcu.impl

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import mu.KotlinLogging
import mu.withLoggingContext
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.impl.RoutineClientAgent
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProvider
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.storage.DeviceDataDao

class KeyEventProcessorImpl(
    private val rcuButtonProvider: RcuButtonProvider,
    agents: List<DesktopAppAgent>,
    private val agentRepository: AgentRepository,
    private val padActionDefaultAgent: DesktopAppAgent,
    private val feedbackDefaultAgent: DesktopAppAgent,
    private val peerIdProvider: PeerIdProvider,
    internal val deviceDataDao: DeviceDataDao,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) : KeyEventProcessor {
    private var keyEventProcessingJob: Job? = null
    internal val logger = KotlinLogging.logger {}
    private val handler = agents.map { KeyCodesHandler(it.managedKeyCodes, agent = it) }
    /**
     * Construction fails unless exactly one agent manages SHORTCUT_1 and that agent is a
     * RoutineClientAgent, because single throws on zero or several matches and the cast throws on
     * any other type.
     */
    private val routineAgent = handler.single { it.codes.contains(KeyCode.SHORTCUT_1) }.agent as RoutineClientAgent
    private var isAirMouse: Boolean = false
    private var areRestrictedKeysAllowed = true

    /**
     * With no replay and no buffer, emit suspends until every current subscriber takes the event,
     * so a slow subscriber delays agent dispatch; with no subscribers the event is simply lost.
     */
    private val _keyEventPropagator = MutableSharedFlow<KeyEvent>()
    override val keyEventPropagator: SharedFlow<KeyEvent> = _keyEventPropagator.asSharedFlow()

    override fun start() {
        // The null check keeps repeated start calls from launching a second collector over the
        // same events.
        if (keyEventProcessingJob == null) {
            keyEventProcessingJob = scope.launch {
                logger.info { "Starting key event processing" }
                rcuButtonProvider.events.collect { keyEvent ->
                    withLoggingContext(deviceIdMDCKey to deviceDataDao.get().deviceId) {
                        runCatching {
                            process(keyEvent)
                        }.onFailure {
                            // Cancellation is rethrown so stop can end the collection; any other
                            // failure is logged and counted, and the next event is still
                            // processed.
                            if (it is CancellationException) throw it
                            logger.warn("Unexpected error processing key event: $keyEvent: ${it.message}", it)
                            Metric.instance().counterIncrement(MetricName.RCU_ERROR)
                        }
                    }
                }
            }
        }
    }

    override fun stop() {
        keyEventProcessingJob?.cancel()
        logger.info { "Stopped key event processing" }
        // Clearing the job lets a later start launch a fresh collector.
        keyEventProcessingJob = null
    }

    /**
     * When set to false the KeyEvent will be replaced with a new instance with an IGNORED key code
     */
    override fun setRestrictedKeysAllowed(restrictedKeysAllowed: Boolean) {
        areRestrictedKeysAllowed = restrictedKeysAllowed
        logger.info { "Restricted keys are now: ${if (areRestrictedKeysAllowed) "allowed" else "NOT allowed"}" }
    }

    private suspend fun process(event: KeyEvent) {
        // Only the current value is read, so events that arrive before a peer id is known are
        // discarded rather than queued.
        val peerId = peerIdProvider.peerIdStream.value
        if (peerId == null) {
            logger.debug { "No peer id available, dropping key event: $event" }
            return
        }

        // Every code except OVERLAY counts as restricted, so while restrictions are on, only
        // OVERLAY reaches the agents unchanged.
        val willIgnoreKey = event.keyCode.isRestrictedKeyCode() && !areRestrictedKeysAllowed
        logger.debug { "Processing key event: $event, will ignore: $willIgnoreKey" }
        val eventToPropagate = if (willIgnoreKey) {
            // Only Down is counted, so a press and its release add one to the ignored metric.
            if (event.keyAction == KeyEventAction.Down) {
                Metric.instance().counterIncrement(MetricName.RCU_IGNORED)
            }
            // Create a new object so that the original one is not mutated
            event.copy(keyCode = KeyCode.IGNORED)
        } else {
            event
        }
        _keyEventPropagator.emit(eventToPropagate)

        if (routineAgent.isShortcutEvent(eventToPropagate)) {
            routineAgent.handleKeyEvent(eventToPropagate)
        } else {
            // Branch order matters: AIRMOUSE, then pad codes, then feedback codes, then any agent
            // that manages the code. An IGNORED code falls through to the last branch, so the
            // first agent that manages it, if any, receives it.
            when (eventToPropagate.keyCode) {
                KeyCode.AIRMOUSE -> {
                    if (eventToPropagate.keyAction == KeyEventAction.Down) {
                        // The mode flips only on Down, so one press toggles it once; while it is
                        // on, pad codes go to no agent.
                        isAirMouse = !isAirMouse
                    }
                }

                in padActionCodes -> {
                    processPadActionCodes(eventToPropagate, padActionDefaultAgent)
                }

                in feedbackCodes -> {
                    processCodesForMultipleAgents(eventToPropagate, feedbackDefaultAgent)
                }

                else -> handler.firstOrNull { eventToPropagate.keyCode in it.codes }
                    ?.agent
                    ?.handleKeyEvent(eventToPropagate)
            }
        }
    }

    private fun KeyCode.isRestrictedKeyCode() = this != KeyCode.OVERLAY

    private suspend fun processPadActionCodes(event: KeyEvent, defaultAgent: DesktopAppAgent) {
        if (!isAirMouse) processCodesForMultipleAgents(event, defaultAgent)
    }

    @Suppress("UnnecessaryVariable")
    private suspend fun processCodesForMultipleAgents(
        event: KeyEvent,
        defaultAgent: DesktopAppAgent
    ) {
        // KeyCodesHandler is a data class, so identical code-and-agent pairs collapse into one
        // entry here.
        val agentsAbleToProcess = handler.filter { event.keyCode in it.codes }.toSet()

        val focusedAgent = agentRepository.foregroundAgentStream.value.focused
        // The result is null both when no handler matches the focused name and when several do,
        // and both cases fall back to the default agent. For example, if focus is on A and
        // handlers for A and B both claim THUMBS_UP, A handles it.
        val focusedHandler = agentsAbleToProcess.singleOrNull {
            it.agent.agentName == focusedAgent
        }
        if (focusedHandler != null) {
            focusedHandler.agent.handleKeyEvent(event)
        } else {
            defaultAgent.handleKeyEvent(event)
        }
    }

    companion object {
        val padActionCodes = setOf(
            KeyCode.UP, KeyCode.DOWN, KeyCode.LEFT, KeyCode.RIGHT,
            KeyCode.ENTER, KeyCode.BACK
        )
        val feedbackCodes = setOf(
            KeyCode.THUMBS_DOWN, KeyCode.THUMBS_UP
        )
    }

    /**
     * Pairs an agent with the managed codes read from it at construction; later changes to the
     * agent's codes are not seen here.
     */
    private data class KeyCodesHandler(
        val codes: Set<KeyCode>,
        val agent: DesktopAppAgent
    )
}
