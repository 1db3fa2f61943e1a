/*
 * Turns remote-control key events into agent calls. Each event is dropped while no peer id is
 * known. A restricted key is masked to IGNORED while restricted keys are disallowed. The event is
 * then routed as a long press or a short press. Short presses are first re-emitted on
 * keyEventPropagator, then offered in order to the routine agent, the timers agent, the pad or
 * feedback routing, and finally the first cached handler listing the code. start launches one
 * collector in the scope and stop cancels it. A failure on one event is logged and collection
 * continues, but cancellation propagates.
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
import org.nortador.core.model.ForegroundAgents
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.impl.DesktopAppExtendedTimersAgent
import org.nortador.desktopapp.coresdk.agent.impl.RoutineClientAgent
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProvider
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.storage.DeviceDataDao

internal class KeyEventProcessorImpl(
    private val rcuButtonProvider: RcuButtonProvider,
    private val keyCodesHandlerCache: KeyCodesHandlerCache,
    private val agentRepository: AgentRepository,
    private val padActionDefaultAgent: DesktopAppAgent,
    private val feedbackDefaultAgent: DesktopAppAgent,
    private val peerIdProvider: PeerIdProvider,
    private val deviceDataDao: DeviceDataDao,
    private val longPressService: LongPressService,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) : KeyEventProcessor {
    private val logger = KotlinLogging.logger {}
    private var keyEventProcessingJob: Job? = null

    // used for overriding the default handling of short press shortcut key and timers
    private val routineAgent: RoutineClientAgent =
        keyCodesHandlerCache.cachedHandler.single { it.shortPressKeyCodes.contains(KeyCode.SHORTCUT_1) }
            .agent as RoutineClientAgent
    /**
     * single() makes construction throw unless exactly one cached handler's agent is a
     * DesktopAppExtendedTimersAgent, just as the routineAgent lookup throws unless exactly one
     * handler lists SHORTCUT_1 and its agent is a RoutineClientAgent.
     */
    private val desktopAppExtendedTimersAgent: DesktopAppExtendedTimersAgent = keyCodesHandlerCache.cachedHandler
        .map { it.agent }
        .filterIsInstance<DesktopAppExtendedTimersAgent>()
        .single()

    override fun start() {
        // The elvis keeps an already running collector, so repeated start calls launch only one
        // job.
        keyEventProcessingJob = keyEventProcessingJob ?: scope.launch {
            logger.info { "Launching key event processor" }
            rcuButtonProvider.events.collect { keyEvent ->
                withLoggingContext(deviceIdMDCKey to deviceDataDao.get().deviceId) {
                    // Wrapping each event keeps one failing agent call from ending the collect
                    // loop.
                    runCatching { process(keyEvent) }
                        .onFailure { t ->
                            // stop() cancels the collector, which is not an error
                            if (t is CancellationException) throw t
                            logger.warn("Unexpected error processing key event: $keyEvent: ${t.message}", t)
                        }
                }
            }
        }
    }

    override fun stop() {
        keyEventProcessingJob?.cancel()
        logger.info { "Stopped key event processor" }
        // Clearing the job is what lets a later start launch a fresh collector.
        keyEventProcessingJob = null
    }

    // Restricted keys are replaced by IGNORED unless they are allowed.
    private var areRestrictedKeysAllowed = true
    /**
     * The flag is read inside process, so the change applies from the next event handled.
     */
    override fun setRestrictedKeysAllowed(restrictedKeysAllowed: Boolean) {
        this.areRestrictedKeysAllowed = restrictedKeysAllowed
        logger.info { "Restricted keys are now: ${if (areRestrictedKeysAllowed) "allowed" else "NOT allowed"}" }
    }

    /**
     * With no replay or buffer, emit suspends until every current subscriber takes the event, and
     * an event emitted with no subscribers is lost.
     */
    private val _keyEventPropagator = MutableSharedFlow<KeyEvent>()
    override val keyEventPropagator: SharedFlow<KeyEvent> = _keyEventPropagator.asSharedFlow()

    private suspend fun process(event: KeyEvent) {
        // Key events are dropped while no peer id is known
        peerIdProvider.peerIdStream.value ?: return

        // Any code outside unrestrictedKeyCodes counts as restricted, e.g. THUMBS_UP is restricted
        // while UP is not.
        val restrictedKey = event.keyCode.isRestrictedKeyCode()
        val willIgnoreKey = restrictedKey && !areRestrictedKeysAllowed
        logger.debug { "Received key event with action: ${event.keyAction} and code: ${event.keyCode} ${if (willIgnoreKey) "(restricted, will ignore it)" else ""}" }
        val finalEvent = if (willIgnoreKey) event.copy(keyCode = KeyCode.IGNORED) else event

        // The check uses the masked code, so a masked key takes the long-press path only if some
        // handler lists IGNORED for long press.
        val isCandidateForLongPress = keyCodesHandlerCache.cachedHandler.any { it.longPressKeyCodes.contains(finalEvent.keyCode) }
        if (isCandidateForLongPress) handlePotentialLongPressKeyEvent(finalEvent) else processShortPressKeyEvent(finalEvent)
    }

    private suspend fun handlePotentialLongPressKeyEvent(finalEvent: KeyEvent) {
        // Once the service reports a long press for this action, no short press is handled for
        // this event.
        if (longPressService.shouldProcessLongPress(finalEvent.keyAction)) return processLongPressKeyEvent(finalEvent)
        when (finalEvent.keyAction) {
            // A Down on a long-press candidate is held back, so its short press can only fire on
            // the matching Up.
            KeyEventAction.Down -> Unit
            KeyEventAction.Up -> {
                // Skip short press handling for button up event following a long press
                if (longPressService.shouldIgnoreButtonRelease()) return
                processShortPressKeyEvent(finalEvent)
            }
        }
    }

    private suspend fun processShortPressKeyEvent(finalEvent: KeyEvent) {
        logger.info { "Processing short press event: $finalEvent" }
        // Emit so that subscribers see the (possibly modified) key code
        _keyEventPropagator.emit(finalEvent)

        // Routine shortcuts and timer events are checked before the key-code switch, so codes they
        // claim never reach pad, feedback or generic routing.
        if (routineAgent.isShortcutEvent(finalEvent)) {
            routineAgent.handleKeyEvent(finalEvent)
            return
        }

        if (desktopAppExtendedTimersAgent.isTimerEvent(finalEvent)) {
            desktopAppExtendedTimersAgent.handleKeyEvent(finalEvent)
            return
        }

        when (finalEvent.keyCode) {
            // Airmouse short presses are ignored
            KeyCode.AIRMOUSE -> return

            in padActionCodes -> processPadActionCodes(finalEvent, padActionDefaultAgent)

            in feedbackCodes -> processCodesForMultipleAgents(finalEvent, feedbackDefaultAgent)

            else -> {
                // If several handlers list the code, the earliest in cache order wins; if none
                // does, the event is dropped without a log.
                keyCodesHandlerCache
                    .cachedHandler
                    .firstOrNull { it.shortPressKeyCodes.contains(finalEvent.keyCode) }
                    ?.agent
                    ?.handleKeyEvent(finalEvent)
            }
        }
    }

    private suspend fun processLongPressKeyEvent(finalEvent: KeyEvent) {
        // Send long press event to the agent that has it registered
        keyCodesHandlerCache
            .cachedHandler
            .firstOrNull { it.longPressKeyCodes.contains(finalEvent.keyCode) }
            ?.agent
            ?.handleLongPressEvent(finalEvent)
            ?: logger.warn("No agent found to handle long press event: $finalEvent")
    }

    private fun KeyCode.isRestrictedKeyCode(): Boolean {
        return this !in unrestrictedKeyCodes
    }

    /**
     * Pad codes use the same focus-based routing as feedback codes, with the pad default agent as
     * fallback.
     */
    private suspend fun processPadActionCodes(event: KeyEvent, defaultAgent: DesktopAppAgent) {
        processCodesForMultipleAgents(event, defaultAgent)
    }

    /**
     * Example: if handlers of agents "a" and "b" both list UP and the focused agent is "a", agent
     * "a" handles it; if the focused agent is "c", the default agent does. toSet only removes
     * handler entries that compare equal.
     */
    private suspend fun processCodesForMultipleAgents(event: KeyEvent, defaultAgent: DesktopAppAgent) {
        logger.info { "Process codes for multiple agents: ${event.keyCode}" }
        // Agents that have this key code are candidates to be notified
        val candidateAgents = keyCodesHandlerCache.cachedHandler
            .filter { handler -> handler.shortPressKeyCodes.contains(event.keyCode) }
            .toSet()

        // Notify the focused agent if it is somewhere in the candidate agents set. otherwise the default agent will be notified
        candidateAgents.singleOrNull {
            // If several candidates match the focused name, singleOrNull yields null and the
            // default agent handles the event.
            it.agent.agentName == agentRepository.foregroundAgentStream.value.focused
        }
            ?.agent
            ?.handleKeyEvent(event)
            ?: defaultAgent.handleKeyEvent(event)
    }

    companion object {
        private val volumeKeyCodes = setOf(KeyCode.VOL_PLUS, KeyCode.VOL_MINUS, KeyCode.MUTE_SPEAKER)
        val padActionCodes = setOf(KeyCode.UP, KeyCode.DOWN, KeyCode.LEFT, KeyCode.RIGHT, KeyCode.SELECT, KeyCode.BACK)
        val feedbackCodes = setOf(KeyCode.THUMBS_DOWN, KeyCode.THUMBS_UP)

        /**
         * Volume, pad and OVERLAY codes are never masked, while every other code, feedback codes
         * included, becomes IGNORED when restricted keys are disallowed.
         */
        val unrestrictedKeyCodes = (volumeKeyCodes + padActionCodes +
                KeyCode.OVERLAY)
    }
}
