/*
 * Connects an ExtendedTimersBL timer store to the Agent interface. Intents arrive with JSON
 * params, are decoded, resolved to one timer and turned into business-logic calls; actions carry a
 * timer id and call the business logic directly. Intents find their target with findTimerOrFirst
 * first, then with a per-command state or visibility filter. When neither gives exactly one timer,
 * disambiguateTimers renders a blocked prompt whose entries reuse the same command name, so the
 * chosen entry comes back through handleAction. Refusals go out through AlertSystem with texts
 * from ResourcesProvider, and the agent context is a StateFlow mirroring the business logic's
 * timer list.
 */
package org.nortador.timers.agent

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Agent
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEvent
import org.nortador.agent.KeyEventContext
import org.nortador.logfront.base.Logger
import org.nortador.timers.AlertSystem
import org.nortador.timers.ResourcesProvider
import org.nortador.timers.toJsonElement
import org.nortador.timers.domain.ExtendedTimer
import org.nortador.timers.domain.ExtendedTimersBL
import org.nortador.timers.domain.toAgentContext

/**
 * Every command name is used both as an intent name and as an action name. A prompt entry built
 * for a command, say PAUSE_TIMER, is therefore dispatched by the matching branch of handleAction,
 * with the timer_id that its builder put into the params.
 */
class ExtendedTimersAgent(
    extendedTimersOperation: ExtendedTimersBL,
    private val alertSystem: AlertSystem,
    private val json: Json = Json { ignoreUnknownKeys = true },
    private val scope: CoroutineScope,
    private val resourcesProvider: ResourcesProvider,
    stopAlarmKeys: List<String>,
    userHasNoTimers: String,
    version: String,
) : Agent {
    private val timersBusinessLogic = extendedTimersOperation
    override val keyCodes: List<String> = stopAlarmKeys
    // agentName takes the userHasNoTimers constructor argument as it stands.
    override val agentName: String = userHasNoTimers
    override val agentVersion: String = version

    private val log = Logger.getInstance("ExtendedTimersAgent")

    // Lazy, so the resource is read the first time handleIntent evaluates it for a command branch,
    // not at construction.
    private val disambiguationString by lazy { resourcesProvider.whichTimer }

    // The lazy delegate delays launching stateIn in scope until the first read.
    // SharingStarted.Lazily then starts collecting at the first subscriber and keeps collecting
    // afterwards. The initial value is the context of the timer list as it stands at that first
    // read.
    override val agentContext: StateFlow<JsonObject> by lazy {
        timersBusinessLogic.timers.map { it.toAgentContext() }.stateIn(
            scope = scope,
            initialValue = timersBusinessLogic.timers.value.toAgentContext(),
            started = SharingStarted.Lazily
        )
    }

    // The event's content is not inspected: any key event delivered here stops a playing sound and
    // does nothing otherwise.
    override suspend fun handleKeyEvent(keyEvent: KeyEvent, keyEventContext: KeyEventContext) {
        if (timersBusinessLogic.isPlayingSound()) {
            timersBusinessLogic.stopSound()
        }
    }


    // Every timer command except SET_TIMER is routed through handleTimerOperation or
    // handleGenericOperation. Each branch supplies a filter that picks the candidates for
    // disambiguation: Visible timers for EXPAND, COMPACT and CLOSE, Hidden for OPEN, Running for
    // PAUSE, Paused for RESUME, Finished for RESTART, and anything not NotAvailable for EXTEND and
    // CANCEL.
    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        log.debug("Handling intent: $intent")
        when (intent.intent) {
            SET_TIMER -> create(intent, intentContext)

            EXPAND_TIMER -> handleTimerOperation(
                intent = intent,
                intentContext = intentContext,
                onDisambiguationTitle = disambiguationString,
                onDisambiguationAction = EXPAND_TIMER,
                onDisambiguationTimerFilter = { it.visibility == ExtendedTimer.Visibility.Visible },
                onDisambiguationActionBuilder = { timer, _ -> buildJsonObject { put("timer_id", timer.id.toJsonElement()) } },
                operation = { timer, _ -> expand(timer) }
            )

            COMPACT_TIMER -> handleTimerOperation(
                intent = intent,
                intentContext = intentContext,
                onDisambiguationTitle = disambiguationString,
                onDisambiguationAction = COMPACT_TIMER,
                onDisambiguationTimerFilter = { it.visibility == ExtendedTimer.Visibility.Visible },
                onDisambiguationActionBuilder = { timer, _ -> buildJsonObject { put("timer_id", timer.id.toJsonElement()) } },
                operation = { timer, _ -> compact(timer) }
            )

            // EXTEND is the only branch that validates params and carries them into the prompt
            // entries.
            EXTEND_TIMER -> handleTimerOperation(
                intent = intent,
                intentContext = intentContext,
                onDisambiguationTitle = disambiguationString,
                onDisambiguationAction = EXTEND_TIMER,
                onDisambiguationTimerFilter = { it.state != ExtendedTimer.State.NotAvailable },
                onDisambiguationActionBuilder = { timer, params ->
                    buildJsonObject {
                        put("timer_id", timer.id.toJsonElement())
                        // The requested duration is copied into each entry's params. Once the user
                        // picks a timer, the EXTEND_TIMER action branch can decode it from
                        // TimerAction.timerDuration without asking again. A missing duration is
                        // written as JSON null, which decodes back to the default null.
                        put("timer_duration", params?.timerDuration?.let { json.encodeToJsonElement(SetTimerDuration.serializer(), it) } ?: JsonNull)
                    }
                },
                timerParamsValidator = { it.timerDuration?.toDuration() != null },
                timerParamsValidatorErrorMessage = resourcesProvider.missingDuration,
                operation = { timer, params ->
                    extend(
                        timer,
                        params?.timerDuration!!.toDuration()!!
                    )
                },
            )

            // Positional arguments here map to intent, intentContext, onDisambiguationTitle and
            // onDisambiguationAction in that order.
            RESUME_TIMER -> handleTimerOperation(
                intent,
                intentContext,
                disambiguationString,
                RESUME_TIMER,
                onDisambiguationTimerFilter = { timer -> timer.state == ExtendedTimer.State.Paused },
                onDisambiguationActionBuilder = { item, _ ->
                    buildJsonObject {
                        put("timer_id", item.id.toJsonElement())
                    }
                },
                operation = { timer, _ -> resume(timer, intentContext) }
            )

            PAUSE_TIMER -> handleTimerOperation(
                intent,
                intentContext,
                disambiguationString,
                PAUSE_TIMER,
                onDisambiguationTimerFilter = { it.state == ExtendedTimer.State.Running },
                onDisambiguationActionBuilder = { item, _ ->
                    buildJsonObject {
                        put("timer_id", item.id.toJsonElement())
                    }
                },
                operation = { item, params -> pauseTimer(item, intentContext) }
            )

            RESTART_TIMER -> handleTimerOperation(
                intent,
                intentContext,
                disambiguationString,
                RESTART_TIMER,
                onDisambiguationTimerFilter = { it.state == ExtendedTimer.State.Finished },
                onDisambiguationActionBuilder = { item, _ ->
                    buildJsonObject {
                        put("timer_id", item.id.toJsonElement())
                    }
                },
                operation = { item, _ -> restartTimer(item) }
            )

            CANCEL_TIMER -> handleTimerOperation(
                intent = intent,
                intentContext = intentContext,
                onDisambiguationTitle = disambiguationString,
                onDisambiguationAction = CANCEL_TIMER,
                onDisambiguationTimerFilter = { it.state != ExtendedTimer.State.NotAvailable },
                onDisambiguationActionBuilder = { timer, _ ->
                    buildJsonObject {
                        put(
                            "timer_id",
                            timer.id.toJsonElement()
                        )
                    }
                },
                operation = { timer, _ -> cancel(timer) }
            )

            // OPEN and CLOSE use handleGenericOperation, so an all_timers flag applies them to
            // every timer at once.
            OPEN -> handleGenericOperation(
                intent,
                intentContext,
                disambiguationString,
                OPEN,
                onDisambiguationTimerFilter = { it.visibility == ExtendedTimer.Visibility.Hidden },
                onDisambiguationActionBuilder = { item, _ ->
                    buildJsonObject {
                        put("timer_id", item.id.toJsonElement())
                    }
                },
                operation = { item -> show(item, intentContext) }
            )


            CLOSE -> handleGenericOperation(
                intent = intent,
                intentContext = intentContext,
                onDisambiguationTitle = disambiguationString,
                onDisambiguationAction = CLOSE,
                onDisambiguationTimerFilter = { it.visibility == ExtendedTimer.Visibility.Visible },
                onDisambiguationActionBuilder = { timer, _ ->
                    buildJsonObject {
                        put(
                            "timer_id",
                            timer.id.toJsonElement()
                        )
                    }
                },
                operation = { timer -> hide(timer, intentContext) }
            )

            else -> super.handleIntent(intent, intentContext)
        }
    }

    // Each branch decodes the action params and calls the business logic with the timer id
    // directly, with no state or visibility check. Such checks happen only on the intent path.
    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        when (action.action) {
            EXPAND_TIMER -> handleAction<TimerAction>(
                action,
                invalidParams = { params -> isInvalidTimerId(params) }
            ) { params -> timersBusinessLogic.expand(params.timerId) }

            COMPACT_TIMER -> handleAction<TimerAction>(
                action,
                invalidParams = { params -> isInvalidTimerId(params) }
            ) { params -> timersBusinessLogic.compact(params.timerId) }

            // If the duration is missing or its unit is unknown, the let is skipped and the action
            // does nothing.
            EXTEND_TIMER -> handleAction<TimerAction>(
                action,
                invalidParams = { params -> isInvalidTimerId(params) }
            ) { params ->
                params.timerDuration?.toDuration()?.let { duration ->
                    timersBusinessLogic.extend(params.timerId, duration)
                }
            }

            // SET_TIMER params are never rejected here; createFromAction applies only the duration
            // check.
            SET_TIMER -> handleAction<SetTimerParams>(
                action,
                invalidParams = { _ ->
                    false // Assume valid params
                }
            ) { params ->
                createFromAction(params, actionContext.requestId)
            }
            RESUME_TIMER -> handleAction<TimerAction>(
                action,
                invalidParams = { params -> isInvalidTimerId(params) }
            ) { params -> timersBusinessLogic.resume(params.timerId) }

            PAUSE_TIMER -> handleAction<TimerAction>(
                action,
                invalidParams = { params -> isInvalidTimerId(params) }
            ) { params -> timersBusinessLogic.pause(params.timerId) }

            RESTART_TIMER -> handleAction<TimerAction>(
                action,
                invalidParams = { params -> isInvalidTimerId(params) }
            ) { params -> timersBusinessLogic.restart(params.timerId) }

            CANCEL_TIMER -> handleAction<TimerAction>(
                action,
                invalidParams = { params -> isInvalidTimerId(params) }
            ) { params -> timersBusinessLogic.cancel(params.timerId) }

            OPEN -> handleAction<TimerAction>(
                action,
                invalidParams = { params -> isInvalidTimerId(params) }
            ) { params -> timersBusinessLogic.show(params.timerId) }

            CLOSE -> handleAction<TimerAction>(
                action,
                invalidParams = { params -> isInvalidTimerId(params) }
            ) { params -> timersBusinessLogic.hide(params.timerId) }

            else -> super.handleAction(action, actionContext)
        }
    }

    // Generic handler for actions with parameters
    private suspend inline fun <reified T : Any> handleAction(
        action: Action,
        crossinline invalidParams: (T) -> Boolean,
        crossinline operation: suspend (T) -> Unit
    ) {
        // The decoding type is nullable, so a JSON null params element decodes to null instead of
        // failing. Decoding errors are not caught here and propagate to the caller.
        val params = action.params?.let { json.decodeFromJsonElement<T?>(it) }
        // Missing params, null params and params rejected by the predicate all end the action
        // silently, with no alert.
        if (params == null || invalidParams(params)) return

        operation(params)
    }

    // Timer-specific validation
    private fun isInvalidTimerId(params: TimerAction): Boolean = params.timerId.isEmpty()


    // Resolution order: parse params, run the optional validator, try findTimerOrFirst, then use
    // the filtered list. For example, with two timers, no name given and only one of them Running,
    // PAUSE_TIMER pauses that one without a prompt.
    private suspend fun handleTimerOperation(
        intent: Intent,
        intentContext: IntentContext,
        onDisambiguationTitle: String,
        onDisambiguationAction: String,
        onDisambiguationTimerFilter: (ExtendedTimer) -> Boolean,
        onDisambiguationActionBuilder: (item: ExtendedTimer, params: SetTimerParams?) -> JsonObject,
        timerParamsValidator: ((SetTimerParams) -> Boolean)? = null,
        timerParamsValidatorErrorMessage: String? = null,
        operation: suspend (ExtendedTimer, SetTimerParams?) -> Unit
    ) {
        // parseParams returns null both when the intent has no params, which ends silently, and on
        // a decoding error, which it has already reported.
        val timerParams = parseParams<SetTimerParams>(intent, intentContext) ?: return
        // The validator blocks only when an error message is supplied as well. Without a message,
        // a failing validator lets processing continue.
        if (timerParamsValidator != null && !timerParamsValidator(timerParams) && timerParamsValidatorErrorMessage != null) {
            alertSystem.intentBlocked(timerParamsValidatorErrorMessage, intentContext)
            return
        }

        // A hit here skips the filter entirely, so the operation's own checks (resume, pauseTimer)
        // are what report a timer in the wrong state.
        findTimerOrFirst(timerParams.timerName)?.let { timer ->
            operation(timer, timerParams)
            return
        }

        val items = timersBusinessLogic.timers.value.filter(onDisambiguationTimerFilter)
        if (items.size == 1) {
            return operation(items[0], timerParams)
        }
        // Reached when the filtered list has zero or several timers. With zero, the prompt is
        // rendered with the title and no entries.
        disambiguateTimers(
            intentContext = intentContext,
            title = onDisambiguationTitle,
            timers = items,
            timerAction = onDisambiguationAction,
            timerParams = timerParams,
            timerActionParamsBuilder = onDisambiguationActionBuilder
        )
    }

    // Each timer becomes one entry titled with its tag and bound to timerAction. Its params come
    // from the builder, which receives the parsed intent params so commands like EXTEND can
    // forward them.
    private suspend fun disambiguateTimers(
        intentContext: IntentContext,
        title: String,
        timers: List<ExtendedTimer>,
        timerAction: String,
        timerParams: SetTimerParams? = null,
        timerActionParamsBuilder: (ExtendedTimer, SetTimerParams?) -> JsonObject,
    ) {
        intentContext.renderBlocked(title) {
            timers.forEach { timer ->
                addAction(
                    title = timer.tag,
                    action = timerAction,
                    params = timerActionParamsBuilder(timer, timerParams)
                )
            }
        }
    }

    // Differs from handleTimerOperation in decoding GenericTimerParams, having no validator, and
    // honouring all_timers.
    private suspend fun handleGenericOperation(
        intent: Intent,
        intentContext: IntentContext,
        onDisambiguationTitle: String,
        onDisambiguationAction: String,
        onDisambiguationTimerFilter: (ExtendedTimer) -> Boolean,
        onDisambiguationActionBuilder: (item: ExtendedTimer, params: SetTimerParams?) -> JsonObject,
        operation: suspend (ExtendedTimer) -> Unit
    ) {
        val genericParams = parseParams<GenericTimerParams>(intent, intentContext) ?: return
        // allTimers is nullable and defaults to false; only an explicit true takes the all-timers
        // path.
        val operateAllTimers = genericParams.allTimers == true
        if (operateAllTimers) {
            // The all-timers path uses every timer in the current snapshot, ignoring the filter.
            // Timers already in the target visibility trigger show or hide's own alert, once per
            // such timer.
            timersBusinessLogic.timers.value.forEach { timer ->
                operation(timer)
            }
            return
        }
        findTimerOrFirst(genericParams.timerName)?.let { timer ->
            operation(timer)
            return
        }
        val filteredTimers = timersBusinessLogic.timers.value.filter(onDisambiguationTimerFilter)
        if (filteredTimers.size == 1) {
            return operation(filteredTimers[0])
        }
        disambiguateTimers(
            intentContext = intentContext,
            title = onDisambiguationTitle,
            timers = filteredTimers,
            timerAction = onDisambiguationAction,
            timerActionParamsBuilder = onDisambiguationActionBuilder
        )
    }

    // OPEN on an already Visible timer is refused with an alert instead of calling the business
    // logic.
    private suspend fun show(extendedTimer: ExtendedTimer, intentContext: IntentContext) {
        if (extendedTimer.visibility == ExtendedTimer.Visibility.Visible) {
            alertSystem.intentBlocked(resourcesProvider.alreadyShown, intentContext)
            return
        }
        timersBusinessLogic.show(extendedTimer.id)
    }

    private suspend fun hide(extendedTimer: ExtendedTimer, intentContext: IntentContext) {
        if (extendedTimer.visibility == ExtendedTimer.Visibility.Hidden) {
            alertSystem.intentBlocked(resourcesProvider.alreadyHide, intentContext)
            return
        }
        timersBusinessLogic.hide(extendedTimer.id)
    }

    private fun restartTimer(extendedTimer: ExtendedTimer) {
        timersBusinessLogic.restart(extendedTimer.id)
    }

    private fun expand(extendedTimer: ExtendedTimer) {
        timersBusinessLogic.expand(extendedTimer.id)
    }

    private fun compact(extendedTimer: ExtendedTimer) {
        timersBusinessLogic.compact(extendedTimer.id)
    }

    // resume is not a suspend function, so the alert for an already Running timer is launched in
    // scope. The return does not wait for the alert to be shown.
    private fun resume(extendedTimer: ExtendedTimer, intentContext: IntentContext) {
        if (extendedTimer.state == ExtendedTimer.State.Running) {
            scope.launch {
                alertSystem.intentBlocked(resourcesProvider.alreadyRunning, intentContext)
            }
            return
        }
        timersBusinessLogic.resume(extendedTimer.id)
    }

    private fun cancel(extendedTimer: ExtendedTimer) {
        timersBusinessLogic.cancel(extendedTimer.id)
    }

    private fun extend(extendedTimer: ExtendedTimer, duration: Duration) {
        timersBusinessLogic.extend(extendedTimer.id, duration)
    }

    // Checks run in order: duplicate name, timer count, then duration. With 10 timers present, the
    // count check fails because 10 > 9, so at most ten timers can exist through this path.
    private suspend fun create(intent: Intent, intentContext: IntentContext) {
        val timerParams = parseParams<SetTimerParams>(intent, intentContext) ?: return
        // An unnamed request skips the duplicate check, so any number of unnamed timers may be
        // created up to the count limit.
        if (timerParams.timerName != null && timersBusinessLogic.findByName(timerParams.timerName) != null) {
            alertSystem.intentBlocked(resourcesProvider.alreadyRunning, intentContext)
            return
        }
        if (timersBusinessLogic.timers.value.size > 9) {
            alertSystem.intentBlocked(resourcesProvider.errorMultipleTimers, intentContext)
            return
        }
        // The limit is inclusive: 24 h equals MAX_TIMER_DURATION and is accepted, while 25 h is
        // refused. The errorTooLong alert also fires when the duration is missing or its unit is
        // unknown, because toDuration then yields null.
        timerParams.timerDuration?.toDuration()?.takeUnless { it > MAX_TIMER_DURATION }
            ?.let { duration ->
                timersBusinessLogic.create(
                    requestId = intentContext.requestId,
                    displayTag = getTagFromName(
                        style = timerParams.timerName.toStyle(),
                        name = timerParams.timerName
                    ),
                    style = timerParams.timerName.toStyle(),
                    duration = duration
                )
            }
            ?: alertSystem.intentBlocked(resourcesProvider.errorTooLong, intentContext)
    }

    // Only the duration check applies here. A missing, unknown-unit or over-one-day duration
    // creates nothing and reports nothing, and the name and count checks used by create are not
    // made.
    private fun createFromAction(
        params: SetTimerParams,
        requestId: String,
    ) {
        params.timerDuration?.toDuration()?.takeUnless { it > MAX_TIMER_DURATION }
            ?.let { duration ->
                timersBusinessLogic.create(
                    requestId = requestId,
                    displayTag = getTagFromName(
                        style = params.timerName.toStyle(),
                        name = params.timerName
                    ),
                    style = params.timerName.toStyle(),
                    duration = duration
                )
            }
    }

    // Matching ignores case, so "Focus" and "FOCUS" both give Focus. A null or unmatched name
    // gives Default.
    private fun String?.toStyle(): ExtendedTimer.Style {
        return when (this?.lowercase()) {
            "bathroom" -> ExtendedTimer.Style.Bathroom
            "focus" -> ExtendedTimer.Style.Focus
            "snack" -> ExtendedTimer.Style.Snack
            else -> ExtendedTimer.Style.Default
        }
    }

    // Named styles get a resource tag regardless of the spoken name. Default keeps the name
    // itself, which may be null when no name was given.
    private fun getTagFromName(style: ExtendedTimer.Style, name: String?): String? {
        return when (style) {
            ExtendedTimer.Style.Bathroom -> resourcesProvider.bathroom
            ExtendedTimer.Style.Snack -> resourcesProvider.snack
            ExtendedTimer.Style.Focus -> resourcesProvider.focus
            ExtendedTimer.Style.Default -> name
        }
    }

    // Mirrors resume: an already Paused timer gets an alert launched in scope, and no pause call
    // is made.
    private fun pauseTimer(extendedTimer: ExtendedTimer, intentContext: IntentContext) {
        if (extendedTimer.state == ExtendedTimer.State.Paused) {
            scope.launch {
                alertSystem.intentBlocked(resourcesProvider.alreadyPaused, intentContext)
            }
            return
        }
        timersBusinessLogic.pause(extendedTimer.id)
    }

    // Params for OPEN and CLOSE intents; both fields may be absent from the JSON.
    @Serializable
    data class GenericTimerParams(
        @SerialName("timer_name")
        val timerName: String? = null,
        @SerialName("all_timers")
        val allTimers: Boolean? = false
    )

    // A duration as an amount plus a unit string, as it appears under timer_duration in intent and
    // action params.
    @Serializable
    data class SetTimerDuration(
        val unit: String,
        val amount: Int
    ) {
        /**
         * Units must match exactly "h", "min" or "s", with any other string giving null. For
         * example, amount 90 with unit "min" gives 1h 30m.
         */
        fun toDuration(): Duration? {
            return when (unit) {
                "h" -> amount.toDuration(DurationUnit.HOURS)
                "min" -> amount.toDuration(DurationUnit.MINUTES)
                "s" -> amount.toDuration(DurationUnit.SECONDS)
                else -> null
            }
        }
    }

    // Intent params for SET_TIMER and for the commands handled by handleTimerOperation, where
    // timerName selects the target.
    @Serializable
    data class SetTimerParams(
        @SerialName("timer_name")
        val timerName: String? = null,
        @SerialName("timer_duration")
        val timerDuration: SetTimerDuration? = null
    )

    // Action params. timerId is required, so JSON without timer_id fails to decode, and the
    // duration is read only by EXTEND_TIMER.
    @Serializable
    data class TimerAction(
        @SerialName("timer_id")
        val timerId: String,
        @SerialName("timer_duration")
        val timerDuration: SetTimerDuration? = null
    )

    // Reified so each caller picks the params type. Any exception thrown by decoding is caught,
    // logged and reported with an alert launched in scope, and the caller gets null.
    private inline fun <reified T> parseParams(intent: Intent, intentContext: IntentContext): T? {
        val params = intent.params ?: return null

        return try {
            json.decodeFromJsonElement(params)
        } catch (e: Exception) {
            log.error("Error parsing params", e)
            scope.launch {
                alertSystem.intentBlocked(resourcesProvider.errorTooLong, intentContext)
            }
            null
        }
    }

    // When exactly one timer exists it is returned whatever the name: with a single timer "pasta",
    // a request naming "eggs" still targets "pasta". Otherwise, a null name or no match yields
    // null.
    private fun findTimerOrFirst(timerName: String?): ExtendedTimer? {
        return if (timersBusinessLogic.timers.value.size == 1) {
            timersBusinessLogic.timers.value.first()
        } else {
            val byName = timerName?.let { timersBusinessLogic.findByName(timerName) }
            byName
        }
    }

    // The command names below are matched against both Intent.intent and Action.action strings.
    companion object {
        /**
         * Upper bound used by create and createFromAction; a duration equal to it is still
         * allowed.
         */
        private val MAX_TIMER_DURATION = 1.days
        const val SET_TIMER = "SET_TIMER"
        const val CANCEL_TIMER = "CANCEL_TIMER"
        const val PAUSE_TIMER = "PAUSE_TIMER"
        const val RESUME_TIMER = "RESUME_TIMER"
        const val RESTART_TIMER = "RESTART_TIMER"
        const val EXTEND_TIMER = "EXTEND_TIMER"
        const val OPEN = "OPEN"
        const val CLOSE = "CLOSE"
        const val COMPACT_TIMER = "COMPACT_TIMER"
        const val EXPAND_TIMER = "EXPAND_TIMER"
    }
}
