/*
 * Routes timer commands, arriving either as intents or as UI actions, to a shared timer manager
 * and to the timer's visibility flag. Both entry points hand their operation name, JSON parameters
 * and request id to one dispatcher, differing only in the callback that shows a refusal message.
 * Each recognized command first checks the current timer's state, then either performs the change
 * or reports a fixed refusal text. Names the dispatcher does not recognize fall through to the
 * inherited DesktopAppAgent handling.
 */
package org.nortador.desktopapp.coresdk.agent.impl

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
import org.nortador.desktopapp.timer.SetTimerVisibility
import org.nortador.desktopapp.timer.TimerManager
import org.nortador.desktopapp.timer.isFinished
import org.nortador.desktopapp.timer.isPaused
import org.nortador.desktopapp.timer.isRunning
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Implementing SetTimerVisibility by delegation means every read or write of isTimerVisible below
 * goes straight to the injected setTimerVisibility.
 */
class TimerAgent(
    private val timerManager: TimerManager,
    private val setTimerVisibility: SetTimerVisibility,
    private val observeUserInputErrorEvents: ObserveUserInputErrorEvents,
) : DesktopAppAgent, SetTimerVisibility by setTimerVisibility {
    companion object {
        const val AgentName = "OriginTimer"

        /**
         * Exclusive upper bound: a requested duration of exactly six hours is refused.
         */
        internal val DURATION_LIMIT = 6.hours

        /**
         * Refusal texts passed to blockedNotification when a command does not fit the timer's
         * current state.
         */
        const val BLOCKED_TIMER_DURATION = "I can't do that right now, try a shorter duration."
        const val BLOCKED_TIMER_OVERRIDE = "You\u2019ll need to cancel your current timer to set a new one."
        const val BLOCKED_TIMER_MISSING = "I can't do that right now, try starting a timer first."
        const val BLOCKED_TIMER_RESUMED = "I can't do that right now, timer already resumed."
        const val BLOCKED_TIMER_PAUSED = "I can't do that right now, timer already paused."
        const val BLOCKED_TIMER_SHOWN = "I can't do that right now, timer already showing."
        const val BLOCKED_TIMER_HIDDEN = "I can't do that right now, timer already hidden."
    }

    override val agentName = AgentName

    override var agentVersion = "1.2.0"

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        // Refusals for intents are shown through intentContext.renderBlocked; returning early
        // keeps the super call from also handling a timer operation.
        if (handleOperation(intent.intent, intent.params, intentContext.requestId, intentContext::renderBlocked)) {
            return
        }
        super.handleIntent(intent, intentContext)
    }

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        // Same dispatch as for intents, but refusals are rendered through
        // observeUserInputErrorEvents.
        if (handleOperation(action.action, action.params, actionContext.requestId, observeUserInputErrorEvents::render)) {
            return
        }
        super.handleAction(action, actionContext)
    }

    // Returns true when the operation is a timer operation handled here.
    private suspend fun handleOperation(
        operationName: String,
        operationParams: JsonObject?,
        requestId: String,
        blockedNotification: suspend (String) -> Unit,
    ): Boolean {
        // The timer is read once, so every branch decides on this single snapshot.
        val timer = timerManager.timer.value
        when (operationName) {
            "SET_TIMER" -> {
                // A new timer may replace only a missing or finished one; a running or paused
                // timer blocks it.
                if (timer != null && !isFinished(timer)) {
                    blockedNotification(BLOCKED_TIMER_OVERRIDE)
                    return true
                }
                // Throws when SET_TIMER arrives without parameters or with ones that do not decode
                // into SetTimerParams.
                val params = Json.decodeFromJsonElement<SetTimerParams>(operationParams!!)
                // For example, amount 90 with unit "min" gives 90 minutes; any unit other than
                // "h", "min" or "s" throws.
                val duration = when (params.duration.unit) {
                    "h" -> params.duration.amount.hours
                    "min" -> params.duration.amount.minutes
                    "s" -> params.duration.amount.seconds
                    else -> throw IllegalArgumentException("Invalid duration: $operationParams")
                }
                // 90 minutes passes and creates a timer tagged with the request id; 6 h or 360 min
                // is refused.
                if (duration < DURATION_LIMIT) {
                    timerManager.create(requestId, duration)
                } else {
                    blockedNotification(BLOCKED_TIMER_DURATION)
                }
                return true
            }

            "CANCEL_TIMER" -> {
                // Cancelling is allowed in any timer state, including finished, as long as a timer
                // exists.
                if (timer == null) {
                    blockedNotification("I can't do that right now, try starting a timer first.")
                    return true
                }
                timerManager.cancel()
                return true
            }

            "PAUSE_TIMER" -> {
                if (timer == null) {
                    blockedNotification(BLOCKED_TIMER_MISSING)
                    return true
                }
                // Only a running timer can be paused; a paused or finished one gets the
                // already-paused message.
                if (isRunning(timer)) {
                    timer.pause()
                } else {
                    blockedNotification(BLOCKED_TIMER_PAUSED)
                }
                return true
            }

            "RESUME_TIMER" -> {
                if (timer == null) {
                    blockedNotification(BLOCKED_TIMER_MISSING)
                    return true
                }
                // Only a paused timer can be resumed; running or finished timers get the
                // already-resumed message.
                if (isPaused(timer)) {
                    timer.run()
                } else {
                    blockedNotification(BLOCKED_TIMER_RESUMED)
                }
                return true
            }

            "CLOSE" -> {
                if (timer == null) {
                    blockedNotification(BLOCKED_TIMER_MISSING)
                    return true
                }
                // CLOSE hides the timer view without touching the timer itself; a hidden view is
                // reported rather than changed.
                if (isTimerVisible) {
                    isTimerVisible = false
                } else {
                    blockedNotification(BLOCKED_TIMER_HIDDEN)
                }
                return true
            }

            "OPEN" -> {
                if (timer == null) {
                    blockedNotification(BLOCKED_TIMER_MISSING)
                    return true
                }
                // OPEN is the mirror of CLOSE, and it too requires an existing timer before
                // showing it.
                if (!isTimerVisible) {
                    isTimerVisible = true
                } else {
                    blockedNotification(BLOCKED_TIMER_SHOWN)
                }
                return true
            }

            "RESTART_TIMER" -> {
                if (timer == null) {
                    blockedNotification(BLOCKED_TIMER_MISSING)
                    return true
                }
                // Restart has no state check, so it applies whether the timer is running, paused
                // or finished.
                timer.restart()
                return true
            }

            else -> return false
        }
    }

    /**
     * No key codes are claimed, and handleKeyEvent raises UnsupportedOperationException if it is
     * called.
     */
    override val managedKeyCodes: Set<KeyCode>
        get() = emptySet()

    override suspend fun handleKeyEvent(event: KeyEvent) {
        throw UnsupportedOperationException()
    }
}
