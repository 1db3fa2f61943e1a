/*
 * Keeps at most one current timer in a state flow and plays the ringer when that timer finishes.
 * Creating a timer clears the previous one before running the new one. A coroutine started at
 * construction watches the current timer's state. The ring then ends in one of two ways: the
 * ringer reaching ready clears the timer, or the first user input stops the ringer and clears the
 * timer after a delay.
 */
package org.nortador.desktopapp.timer

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TimerManagerImpl(
  private val factory: CreateTimer,
  internal val ringer: TimerRinger,
  internal val userInputEvents: UserInputEventStream,
  internal val clearFinishedWhenMutedDelay: Duration = CLEAR_FINISHED_WHEN_MUTED_DELAY,
  scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) : TimerManager {

  /**
   * A null value means there is no timer; only cancelInternal replaces the value.
   */
  private val _timer = MutableStateFlow<Timer?>(null)

  override val timer: StateFlow<Timer?> = _timer.asStateFlow()

  init {
    // On any timer's finish, handle the ringer.
    scope.launch {
      // transformLatest follows only the newest timer's state, reduced to finished or not, and a
      // null timer counts as not finished. distinctUntilChanged ensures the ringer only reacts to
      // a change.
      _timer
        .onEach {
          logger.debug { "Timer $it" }
        }
        .transformLatest { timer ->
          emitAll(timer?.state?.map { it is TimerState.Finished } ?: flowOf(false))
        }
        .distinctUntilChanged()
        .collectLatest { isFinished ->
          if (ringer.isPlaying()) {
            // collectLatest cancels the previous block on each new value, so any ring still
            // playing is stopped here first.
            ringer.stop()
          }
          if (!isFinished) return@collectLatest
          ringer.play()
          // Clearing the timer emits false, which makes collectLatest cancel this whole scope and
          // both of its jobs.
          coroutineScope {
            val awaitRingerFinishToDisposeJob = launch {
              ringer.awaitReady()
              logger.debug { "Ringer finished" }
              cancelInternal() // This will cancel this coroutineScope
            }
            launch {
              // Returns without acting if the input stream completes without emitting.
              userInputEvents.firstOrNull() ?: return@launch
              // Stops the ready-wait job so it cannot clear the timer before the delay has run.
              awaitRingerFinishToDisposeJob.cancelAndJoin()
              logger.debug { "Detected user input, timer will auto clear in $clearFinishedWhenMutedDelay ..." }
              ringer.stop()
              delay(clearFinishedWhenMutedDelay)
              cancelInternal() // This will cancel this coroutineScope
            }
          }
        }
    }
  }

  override suspend fun create(id: String, duration: Duration) {
    val timer = factory(id, duration)
    cancelInternal(replacement = timer)
    timer.run()
  }

  override suspend fun cancel() = cancelInternal()

  private suspend fun cancelInternal(replacement: Timer? = null) {
    // NonCancellable lets the swap and reset complete even when the caller is the coroutine that
    // this swap cancels.
    withContext(NonCancellable) {
      // getAndUpdate hands back the old timer atomically, so only one caller resets it.
      val prev = _timer.getAndUpdate { replacement }
      prev?.reset()
    }
  }

  companion object {
    private val CLEAR_FINISHED_WHEN_MUTED_DELAY = 5.seconds
  }
}
