/*
 * Turns voice intents and UI actions about several concurrent named timers into calls on
 * ExtendedTimersBL. An intent's JSON params are decoded and matched to a timer by name, or to the
 * only existing timer. If neither finds one, the timers are filtered by state, and either the
 * single survivor is acted on or a list block is rendered for the user to choose. Actions carry a
 * timer id and go straight to the business logic, with no state checks or messages. The business
 * logic's timers StateFlow is the shared state read everywhere, and agentContext republishes it as
 * JSON.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.extendedtimers.ExtendedTimersBL
import org.nortador.desktopapp.extendedtimers.toAgentContext
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ExtendedTimer
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A Desktop App agent responsible for dealing with configuring and using named timers. This agent covers multiple individual timers which can be used
 * by the user concurrently.
 */
class ExtendedTimersAgent(private val timersBusinessLogic: ExtendedTimersBL, private val scope: CoroutineScope) : DesktopAppAgent {
    companion object {
        /**
         * Identity reported through agentName and agentVersion.
         */
        const val AGENT_NAME = "OriginTimer"
        const val AGENT_VERSION = "1.3.0"

        /**
         * Each name serves both as an intent value in handleIntent and as an action value in
         * handleAction. It is also passed to ExtendedTimersListBlock as the action that a
         * disambiguation entry carries.
         */
        const val SET_TIMER = "SET_TIMER"
        const val CANCEL_TIMER = "CANCEL_TIMER"
        const val PAUSE_TIMER = "PAUSE_TIMER"
        const val RESUME_TIMER = "RESUME_TIMER"
        const val RESTART_TIMER = "RESTART_TIMER"
        const val OPEN = "OPEN"
        const val CLOSE = "CLOSE"

        /**
         * Keys that isTimerEvent treats as belonging to a ringing timer; any other key is not
         * claimed, even while sound plays.
         */
        private val HANDLED_KEYS_ON_TIMER_RING = setOf(KeyCode.SELECT, KeyCode.OVERLAY, KeyCode.MIC, KeyCode.VOL_PLUS, KeyCode.VOL_MINUS)

        /**
         * Upper bound checked by both create paths with <=, so 24 hours (1440 min) is accepted
         * while 25 h or 1441 min is rejected.
         */
        private val MAX_TIMER_DURATION = 1.days
    }

    override val agentName: String = AGENT_NAME
    override var agentVersion: String = AGENT_VERSION
    /**
     * Lets params with extra fields still decode into the small param classes below; only missing
     * or mistyped required fields fail.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }
    private val log: Logger = LoggerFactory.getLogger("ExtendedTimersAgent")

    /**
     * No short presses are claimed by this agent.
     */
    override val managedShortPressKeyCodes: Set<KeyCode>
        get() = emptySet()

    /**
     * Built lazily so the flow is created on first access. SharingStarted.Lazily starts collecting
     * on the first subscriber, and the initial value is converted from the current timer list so
     * readers never see an empty placeholder.
     */
    override val agentContext: StateFlow<JsonObject> by lazy {
        timersBusinessLogic.timers
            .map { it.toAgentContext() }
            .stateIn(scope, SharingStarted.Lazily, timersBusinessLogic.timers.value.toAgentContext())
    }

    /**
     * Whatever the key, its only effect is to silence a ringing timer; when nothing is playing the
     * event is ignored.
     */
    override suspend fun handleKeyEvent(event: KeyEvent) {
        if (timersBusinessLogic.isPlayingSound()) {
            timersBusinessLogic.stopSound()
        }
    }

    /**
     * Intents not named here fall through to the DesktopAppAgent default.
     */
    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        log.debug("Handling intent: {}", intent)
        when (intent.intent) {
            SET_TIMER -> create(intent, intentContext)
            // Any timer that is not NotAvailable is offered for cancelling.
            CANCEL_TIMER -> handleTimerOperation(
                intent,
                intentContext,
                Strings.TIMER_DISAMBIGUATION,
                CANCEL_TIMER,
                { timer -> timer.state != ExtendedTimer.State.NotAvailable }
            ) { timer ->
                this.cancel(timer)
            }

            // Only Running timers are offered for pausing; a timer found directly by name skips
            // this filter, and pauseTimer does its own check.
            PAUSE_TIMER -> handleTimerOperation(
                intent,
                intentContext,
                Strings.TIMER_DISAMBIGUATION,
                PAUSE_TIMER,
                { timer -> timer.state == ExtendedTimer.State.Running }
            ) { timer ->
                pauseTimer(timer, intentContext)
            }

            // Only Paused timers are offered for resuming.
            RESUME_TIMER -> handleTimerOperation(
                intent,
                intentContext,
                Strings.TIMER_DISAMBIGUATION,
                RESUME_TIMER,
                { timer -> timer.state == ExtendedTimer.State.Paused }
            ) { timer ->
                resume(timer, intentContext)
            }

            // Only Finished timers are offered for restarting.
            RESTART_TIMER -> handleTimerOperation(
                intent,
                intentContext,
                Strings.TIMER_DISAMBIGUATION,
                RESTART_TIMER,
                { timer -> timer.state == ExtendedTimer.State.Finished }
            ) { timer ->
                this.restartTimer(timer)
            }

            // OPEN and CLOSE decode GenericTimerParams, which carries only a name and no duration.
            OPEN -> handleGenericOperation(
                intent,
                intentContext,
                Strings.TIMER_DISAMBIGUATION,
                OPEN,
                { timer -> timer.visibility == ExtendedTimer.Visibility.Hidden }
            ) { timer ->
                this.show(timer, intentContext)
            }

            CLOSE -> handleGenericOperation(
                intent,
                intentContext,
                Strings.TIMER_DISAMBIGUATION,
                CLOSE,
                { timer -> timer.visibility == ExtendedTimer.Visibility.Visible }
            ) { timer ->
                this.hide(timer, intentContext)
            }

            else -> super.handleIntent(intent, intentContext)
        }
    }

    /**
     * Actions name the timer by id, so no name lookup, state filter or user message happens on
     * this path.
     */
    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        when (action.action) {
            // Nothing is rejected here; createFromAction itself drops a request whose duration is
            // missing, unknown or over the cap.
            SET_TIMER -> handleAction<SetTimerParams>(action, invalidParams = { false }) {
                createFromAction(it, actionContext.requestId)
            }

            CANCEL_TIMER -> handleAction<TimerAction>(action, invalidParams = this::isInvalidTimerId) {
                timersBusinessLogic.cancel(it.timerId)
            }

            PAUSE_TIMER -> handleAction<TimerAction>(action, invalidParams = this::isInvalidTimerId) {
                timersBusinessLogic.pause(it.timerId)
            }

            RESUME_TIMER -> handleAction<TimerAction>(action, invalidParams = this::isInvalidTimerId) {
                timersBusinessLogic.resume(it.timerId)
            }

            RESTART_TIMER -> handleAction<TimerAction>(action, invalidParams = this::isInvalidTimerId) {
                timersBusinessLogic.restart(it.timerId)
            }

            OPEN -> handleAction<TimerAction>(action, invalidParams = this::isInvalidTimerId) {
                timersBusinessLogic.show(it.timerId)
            }

            CLOSE -> handleAction<TimerAction>(action, invalidParams = this::isInvalidTimerId) {
                timersBusinessLogic.hide(it.timerId)
            }

            else -> super.handleAction(action, actionContext)
        }
    }

    /**
     * Decodes params as T?. Absent params or a JSON null yield nothing, and the operation is
     * skipped. Unlike parseParams, decoding exceptions are not caught here and reach the caller.
     */
    private suspend inline fun <reified T> handleAction(action: Action, invalidParams: (T) -> Boolean, operation: suspend (T) -> Unit) {
        val params = action.params?.let {
            json.decodeFromJsonElement<T?>(it)
        }
        params?.let {
            if (!invalidParams(it)) {
                operation(it)
            }
        }
    }

    /**
     * An empty timer_id counts as invalid, so the operation is skipped without any message.
     */
    private fun isInvalidTimerId(params: TimerAction) = params.timerId.isEmpty()

    /**
     * True only while a timer sound is playing and the key is in HANDLED_KEYS_ON_TIMER_RING.
     */
    fun isTimerEvent(finalEvent: KeyEvent): Boolean =
        finalEvent.keyCode in HANDLED_KEYS_ON_TIMER_RING && timersBusinessLogic.isPlayingSound()

    /**
     * Shared logic for timer ops that restart, pause, cancel, and resume timers
     *
     * @param intent Incoming intent
     * @param intentContext Intent context instance
     * @param onDisambiguationTitle String resource for when there are multiple results to disambiguate between
     * @param onDisambiguationAction Action value to embed if there are multiple timers on disambiguation list, used in [ExtendedTimersListBlock]
     * @param onDisambiguationTimerFilter Where clause to filter which timers receive the disambiguation list; a single match runs the operation directly
     * @param operation Lambda containing behavior to be executed if one timer can be matched
     */
    private suspend fun handleTimerOperation(
        intent: Intent,
        intentContext: IntentContext,
        onDisambiguationTitle: String,
        onDisambiguationAction: String,
        onDisambiguationTimerFilter: (ExtendedTimer) -> Boolean,
        operation: suspend (ExtendedTimer) -> Unit
    ) {
        // Only timerName is read from SetTimerParams here. A null result means either no params
        // were sent or decoding failed (a message has already been shown), and both end the
        // handling.
        val params = parseParams<SetTimerParams>(intent, intentContext) ?: return
        val timer = findTimerOrFirst(params.timerName)

        // A directly found timer runs the operation without the filter, so state guards for that
        // case live in the operation lambdas.
        if (timer != null) {
            operation(timer)
        } else {
            // The filter reads the current snapshot of timers.
            val availableTimers = timersBusinessLogic.timers.value.filter(onDisambiguationTimerFilter)
            // Exactly one eligible timer is acted on without asking. Zero or several go to
            // disambiguation, so an empty list block can be rendered when nothing is eligible.
            if (availableTimers.size == 1) {
                operation(availableTimers[0])
            } else {
                disambiguateTimers(
                    intentContext,
                    onDisambiguationTitle,
                    availableTimers,
                    onDisambiguationAction
                )
            }
        }
    }

    /**
     * Shows the title with a list block whose entries carry timerAction, so the user's pick can be
     * sent back as that action.
     */
    private suspend fun disambiguateTimers(intentContext: IntentContext, title: String, timers: List<ExtendedTimer>, timerAction: String) {
        intentContext.renderBlocked(title) {
            ExtendedTimersListBlock(timers, timerAction)
        }
    }

    /**
     * Shared logic for the generic ops (OPEN, CLOSE)
     *
     * @param intent Incoming intent
     * @param intentContext Intent context instance
     * @param onDisambiguationTitle String resource for when there are multiple results to disambiguate between
     * @param onDisambiguationAction Action value to embed if there are multiple timers on disambiguation list, used in [ExtendedTimersListBlock]
     * @param onDisambiguationTimerFilter Where clause to filter which timers receive the disambiguation list; a single match runs the operation directly
     * @param operation Lambda containing behavior to be executed if one timer can be matched
     */
    private suspend fun handleGenericOperation(
        intent: Intent,
        intentContext: IntentContext,
        onDisambiguationTitle: String,
        onDisambiguationAction: String,
        onDisambiguationTimerFilter: (ExtendedTimer) -> Boolean,
        operation: suspend (ExtendedTimer) -> Unit
    ) {
        // Same flow as handleTimerOperation, but decoding GenericTimerParams.
        val params = parseParams<GenericTimerParams>(intent, intentContext) ?: return
        val timer = findTimerOrFirst(params.timerName)

        if (timer != null) {
            operation(timer)
        } else {
            val availableTimers = timersBusinessLogic.timers.value.filter(onDisambiguationTimerFilter)
            if (availableTimers.size == 1) {
                operation(availableTimers[0])
            } else {
                disambiguateTimers(
                    intentContext,
                    onDisambiguationTitle,
                    availableTimers,
                    onDisambiguationAction
                )
            }
        }
    }

    /**
     * Already visible leads to a message and no business-logic call; any other visibility leads to
     * show.
     */
    private suspend fun show(extendedTimer: ExtendedTimer, intentContext: IntentContext) {
        if (extendedTimer.visibility == ExtendedTimer.Visibility.Visible) {
            intentContext.renderBlocked(Strings.EXTENDED_TIMER_ALREADY_SHOWN)
            return
        } else {
            timersBusinessLogic.show(extendedTimer.id)
        }
    }

    /**
     * Already hidden leads to a message; anything else leads to hide.
     */
    private suspend fun hide(extendedTimer: ExtendedTimer, intentContext: IntentContext) {
        if (extendedTimer.visibility == ExtendedTimer.Visibility.Hidden) {
            intentContext.renderBlocked(Strings.EXTENDED_TIMER_ALREADY_HIDE)
            return
        } else {
            timersBusinessLogic.hide(extendedTimer.id)
        }
    }

    /**
     * No state check; restart is passed the timer id whatever its state.
     */
    private suspend fun restartTimer(extendedTimer: ExtendedTimer) {
        timersBusinessLogic.restart(extendedTimer.id)
    }

    /**
     * Only Running is reported as an error; any other state, not only Paused, is passed to resume.
     */
    private suspend fun resume(extendedTimer: ExtendedTimer, intentContext: IntentContext) {
        if (extendedTimer.state == ExtendedTimer.State.Running) {
            intentContext.renderBlocked(Strings.EXTENDED_TIMER_ALREADY_RUNNING)
            return
        } else {
            timersBusinessLogic.resume(extendedTimer.id)
        }
    }

    private suspend fun cancel(extendedTimer: ExtendedTimer) {
        timersBusinessLogic.cancel(extendedTimer.id)
    }

    /**
     * Intent path for new timers. It enforces name uniqueness, a count cap and the duration cap,
     * rendering a message for each rejection.
     */
    private suspend fun create(intent: Intent, intentContext: IntentContext) {
        val params = parseParams<SetTimerParams>(intent, intentContext) ?: return

        // An unnamed request always proceeds. A name matching an existing timer is rejected with
        // the already-running message, whatever that timer's state.
        if (params.timerName == null || timersBusinessLogic.findByName(params.timerName) == null) {
            // With 10 or more timers already present creation is refused, so this path never goes
            // past 10.
            if (timersBusinessLogic.timers.value.size > 9) {
                intentContext.renderBlocked(Strings.EXTENDED_TIMER_MAX_ALREADY_RUNNING)
            } else {
                // Null when the duration is absent, its unit is unknown, or it exceeds a day. All
                // three show the too-long message; for example unit "d" gives null and is reported
                // as too long.
                val duration = params.timerDuration?.toDuration()?.takeIf { duration -> duration <= MAX_TIMER_DURATION }

                if (duration != null) {
                    // The style is chosen from the name first, because the tag depends on it.
                    val style = toStyle(params.timerName)
                    val tag = getTagFromName(style, params.timerName)
                    // The intent's requestId is passed along as the first argument of create.
                    timersBusinessLogic.create(intentContext.requestId, tag, style, duration)
                } else {
                    intentContext.renderBlocked(Strings.EXTENDED_TIMER_DURATION_TOO_LONG)
                }
            }
        } else {
            intentContext.renderBlocked(Strings.EXTENDED_TIMER_ALREADY_RUNNING)
        }
    }

    /**
     * Action path: it has no uniqueness or count check. An invalid or over-cap duration is dropped
     * silently, with no message.
     */
    private fun createFromAction(params: SetTimerParams, requestId: String) {
        val duration = params.timerDuration?.toDuration()?.takeIf { duration -> duration <= MAX_TIMER_DURATION }
        if (duration != null) {
            val style = toStyle(params.timerName)
            val tag = getTagFromName(style, params.timerName)
            timersBusinessLogic.create(requestId, tag, style, duration)
        }
    }

    /**
     * Matching is case-insensitive, so "Focus" and "FOCUS" both give Focus. A null or unlisted
     * name gives Default.
     */
    private fun toStyle(timerName: String?): ExtendedTimer.Style =
        when (timerName?.lowercase()) {
            "bathroom" -> ExtendedTimer.Style.Bathroom
            "focus" -> ExtendedTimer.Style.Focus
            "snack" -> ExtendedTimer.Style.Snack
            else -> ExtendedTimer.Style.Default
        }

    /**
     * Themed styles replace the user's name with a fixed theme string. Default keeps the name as
     * the tag, which is null for unnamed timers.
     */
    private fun getTagFromName(style: ExtendedTimer.Style, name: String?): String? =
        when (style) {
            ExtendedTimer.Style.Bathroom -> Strings.EXTENDED_TIMER_BATHROOM_THEME
            ExtendedTimer.Style.Snack -> Strings.EXTENDED_TIMER_SNACK_THEME
            ExtendedTimer.Style.Focus -> Strings.EXTENDED_TIMER_FOCUS_THEME
            ExtendedTimer.Style.Default -> name
        }

    /**
     * Only Paused is reported; any other state reaching here is passed to pause.
     */
    private suspend fun pauseTimer(extendedTimer: ExtendedTimer, intentContext: IntentContext) {
        if (extendedTimer.state == ExtendedTimer.State.Paused) {
            intentContext.renderBlocked(Strings.EXTENDED_TIMER_ALREADY_PAUSED)
            return
        } else {
            timersBusinessLogic.pause(extendedTimer.id)
        }
    }

    /**
     * Returns null silently when the intent has no params. On a decoding failure it logs, renders
     * the can't-do-that message and returns null, so callers just stop in both cases.
     */
    private suspend inline fun <reified T> parseParams(intent: Intent, intentContext: IntentContext): T? {
        val params: T? = intent.params?.let { platformParams ->
            try {
                json.decodeFromJsonElement<T>(platformParams)
            } catch (e: Exception) {
                log.error("Error parsing params", e)
                intentContext.renderBlocked(Strings.EXTENDED_TIMERS_CANT_DO_THAT)
                null
            }
        }
        return params
    }

    /**
     * Returns the only timer if there is exactly one, otherwise the timer matching the given name
     */
    private fun findTimerOrFirst(timerName: String?): ExtendedTimer? {
        // With a single timer the name is ignored. For example, "pause focus" while only a timer
        // tagged "snack" exists acts on that snack timer.
        return if (timersBusinessLogic.timers.value.size == 1) {
            timersBusinessLogic.timers.value.first()
        } else {
            // With zero or several timers a null name yields null, and the caller falls back to
            // its state filter. Otherwise findByName decides.
            timerName?.let { timersBusinessLogic.findByName(it) }
        }
    }

    /**
     * Wire keys are snake_case. Both fields are optional, so an empty object decodes to all nulls.
     */
    @Serializable
    data class SetTimerParams(
        @SerialName("timer_name")
        val timerName: String? = null,
        @SerialName("timer_duration")
        val timerDuration: SetTimerDuration? = null
    )

    /**
     * Used by OPEN and CLOSE, where only the name matters.
     */
    @Serializable
    data class GenericTimerParams(
        @SerialName("timer_name")
        val timerName: String? = null
    )

    /**
     * timer_id has no default, so a params object without it fails decoding.
     */
    @Serializable data class TimerAction(
        @SerialName("timer_id")
        val timerId: String
    )

    /**
     * The unit is matched exactly: "min", "h" and "s" are understood, anything else (including "m"
     * or "H") gives null. For example, unit "h" with amount 2 yields 2 hours.
     */
    @Serializable
    data class SetTimerDuration(val unit: String, val amount: Int) {
        fun toDuration(): Duration? =
            when (unit) {
                "min" -> amount.minutes
                "h" -> amount.hours
                "s" -> amount.seconds
                else -> null
            }
    }
}
