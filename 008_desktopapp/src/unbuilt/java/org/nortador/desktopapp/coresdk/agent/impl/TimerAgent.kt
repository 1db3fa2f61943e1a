/*
 * Routes named timer operations, arriving as agent intents or actions, to a shared TimerManager
 * and a timer visibility flag. Both entry points pass into handleOperation, which reads the
 * current timer once and checks the named operation's precondition. It then either changes the
 * timer or visibility, or reports a blocked string resource through a callback the caller
 * supplies. Unrecognised names return false so the DesktopAppAgent defaults can handle them. No
 * key codes are managed, and key events throw.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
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
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents

/**
 * isTimerVisible is not stored here: reads and writes are delegated to setTimerVisibility, so
 * visibility is shared with whatever else holds that object.
 */
internal class TimerAgent(
  private val timerManager: TimerManager,
  private val setTimerVisibility: SetTimerVisibility,
  private val observeUserInputErrorEvents: ObserveUserInputErrorEvents,
) : DesktopAppAgent,
  SetTimerVisibility by setTimerVisibility {

  companion object {
    const val AgentName = "OriginTimer"

    /**
     * Exclusive upper bound: SET_TIMER blocks exactly 6 hours but accepts 359 minutes.
     */
    internal val DURATION_LIMIT = 6.hours
  }

  override val agentName: String = AgentName

  override var agentVersion: String = "1.2.0"

  override suspend fun handleIntent(
    intent: Intent,
    intentContext: IntentContext
  ) {
    // Intent blocks are reported back through the intent context.
    val isHandled = handleOperation(
      intent.intent,
      intent.params,
      intentContext.requestId,
      { message -> intentContext.notifyIntentBlocked(message) },
    )
    // Only unrecognised operation names fall through, because a blocked operation still returns
    // true.
    if (!isHandled) super.handleIntent(intent, intentContext)
  }

  override suspend fun handleAction(
    action: Action,
    actionContext: ActionContext
  ) {
    // Action blocks are rendered as user input errors instead of being sent back to a context.
    val isHandled = handleOperation(
      action.action,
      action.params,
      actionContext.requestId,
      observeUserInputErrorEvents::render,
    )
    if (!isHandled) super.handleAction(action, actionContext)
  }

  override val managedKeyCodes: Set<KeyCode>
    get() = emptySet()

  override suspend fun handleKeyEvent(event: KeyEvent) {
    // Throws for any key event, consistent with the empty managedKeyCodes set.
    throw UnsupportedOperationException()
  }

  private suspend fun handleOperation(
    operationName: String,
    operationParams: JsonObject?,
    requestId: String,
    blockedNotification: suspend (stringResId: String) -> Unit
  ): Boolean {
    // Snapshot taken once, so every check below uses this value even if the manager's timer
    // changes while a suspending callback runs.
    val timer = timerManager.timer.value
    return when (operationName) {
      /**
       * no payload expected (i.e., {})
       * Requires:
       * Timer exists
       * Timer was not previously shown (i.e., just opened)
       */
      "OPEN" -> {
        if (timer == null) {
          blockedNotification(Strings.TIMER_AGENT_BLOCKED_TIMER_MISSING)
        } else {
          if (!isTimerVisible) {
            isTimerVisible = true
          } else {
            blockedNotification(Strings.TIMER_AGENT_BLOCKED_TIMER_SHOWN)
          }
        }
        // True even when blocked, since the operation was recognised.
        true
      }

      /**
       * no payload expected (i.e., {})
       * Requires:
       * Timer exists
       * Timer was not previously closed (i.e., not visible)
       */
      "CLOSE" -> {
        if (timer == null) {
          blockedNotification(Strings.TIMER_AGENT_BLOCKED_TIMER_MISSING)
        } else {
          if (isTimerVisible) {
            isTimerVisible = false
          } else {
            blockedNotification(Strings.TIMER_AGENT_BLOCKED_TIMER_HIDDEN)
          }
        }
        true
      }

      /**
       * Restart timer
       * Requires:
       * Timer exists
       */
      "RESTART_TIMER" -> {
        if (timer == null) {
          blockedNotification(Strings.TIMER_AGENT_BLOCKED_TIMER_MISSING)
        } else {
          // Restart checks only that a timer exists, not its running, paused or finished state.
          timer.restart()
        }
        true
      }

      /**
       * no payload expected (i.e., {})
       * Requires:
       * Timer exists
       */
      "CANCEL_TIMER" -> {
        if (timer == null) {
          blockedNotification(Strings.TIMER_AGENT_BLOCKED_TIMER_MISSING)
        } else {
          // Cancelling goes through the manager rather than the timer snapshot.
          timerManager.cancel()
        }
        true
      }

      /**
       * no payload expected (i.e., {})
       * Requires:
       * Timer is paused (i.e., running -> pause, then resume)
       */
      "RESUME_TIMER" -> {
        if (timer == null) {
          blockedNotification(Strings.TIMER_AGENT_BLOCKED_TIMER_MISSING)
        } else {
          if (timer.isPaused) {
            timer.run()
          } else {
            blockedNotification(Strings.TIMER_AGENT_BLOCKED_TIMER_RESUMED)
          }
        }
        true
      }

      /**
       * no payload expected (i.e., {})
       * Requires:
       * Timer is running
       */
      "PAUSE_TIMER" -> {
        if (timer == null) {
          blockedNotification(Strings.TIMER_AGENT_BLOCKED_TIMER_MISSING)
        } else {
          if (timer.isRunning) {
            timer.pause()
          } else {
            blockedNotification(Strings.TIMER_AGENT_BLOCKED_TIMER_PAUSED)
          }
        }
        true
      }

      /**
       * Payload:
       * Timer duration
       * Requires:
       * No unfinished timer exists
       * Duration is below DURATION_LIMIT
       */
      "SET_TIMER" -> {
        // A finished timer may be replaced, so both a null timer and a finished one proceed to
        // creation.
        if (timer != null && !timer.isFinished) {
          blockedNotification(Strings.TIMER_AGENT_BLOCKED_TIMER_OVERRIDE)
        } else {
          // A null payload throws NullPointerException here, and malformed JSON throws from
          // decoding. Neither case goes through blockedNotification.
          val data = Json.decodeFromJsonElement<SetTimerParams>(operationParams!!)

          @Suppress("CascadeIf")
          val timerDuration = if (data.duration.unit == "min") {
            data.duration.amount.minutes
          } else if (data.duration.unit == "s") {
            data.duration.amount.seconds
          } else if (data.duration.unit == "h") {
            data.duration.amount.hours
          } else {
            // Unknown units throw instead of notifying, so the error propagates out of
            // handleIntent or handleAction.
            throw IllegalArgumentException("Invalid duration: $operationParams")
          }
          if (timerDuration >= DURATION_LIMIT) {
            blockedNotification(Strings.TIMER_AGENT_BLOCKED_TIMER_DURATION)
          } else {
            // The request id of the intent or action that set the timer is passed to the manager
            // along with the duration.
            timerManager.create(requestId, timerDuration)
          }
        }
        true
      }

      else -> false
    }
  }
}
