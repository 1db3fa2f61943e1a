package org.nortador.desktopapp.timer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

@OptIn(ExperimentalCoroutinesApi::class)
internal class TimerManagerImpl(
    private val factory: CreateTimer,
    private val ringer: TimerRinger,
    private val userInputEvents: Lazy<UserInputEventStream>,
    private val clearFinishedWhenMutedDelay: Duration = CLEAR_FINISHED_WHEN_MUTED_DELAY,
    scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
): TimerManager {

    /**
     * Null means no timer is active.
     */
    private val _timer = MutableStateFlow<Timer?>(null)
    override val timer: StateFlow<Timer?> = _timer.asStateFlow()

    init {
        scope.launch {
            // flatMapLatest drops the old timer's state stream whenever the timer changes.
            // distinctUntilChanged lets only flips of isFinished through.
            _timer.onEach {
                logger.debug { "Timer $it" }
            }.flatMapLatest {
                //transform timer to timer is finished
                it?.state?.map { timerState -> timerState is TimerState.Finished }
                    ?: flowOf(false)
            }.distinctUntilChanged().collectLatest { isFinished ->

                //if was playing, then it's a new alarm
                if(ringer.isPlaying) {
                    // Any change in the finished flag stops the current alarm first, so two alarms
                    // never overlap.
                    ringer.stop()
                }

                if (!isFinished)
                    return@collectLatest // don't care

                //play the ringer
                ringer.play()
                //jobs:
                // 1. wait for ringer and dispose
                // 2. wait for user input and then wait for ringer and dispose
                coroutineScope {
                    /**
                     * 1. wait for ringer and dispose
                     */
                    val awaitRingerFinishToDisposeJob = launch {
                        // When the ringer ends on its own, the timer is cleared. The null that
                        // follows turns isFinished false and ends this block.
                        ringer.awaitReady()
                        logger.debug { "Ringer finished" }
                        cancelInternal()
                    }

                    /**
                     * 2. wait for user input and then wait for ringer and dispose
                     */
                    launch {
                        //wait for user input
                        userInputEvents.value.firstOrNull() ?: return@launch

                        //stop waiting for ringer finish
                        awaitRingerFinishToDisposeJob.cancelAndJoin()

                        logger.debug { "Detected user input, timer will auto clear in $clearFinishedWhenMutedDelay ..." }

                        //stop the ringer
                        ringer.stop()

                        //wait to auto clear muted time
                        delay(clearFinishedWhenMutedDelay)

                        //dispose
                        cancelInternal()
                    }
                 }
                }
        }
    }

    override suspend fun create(id: String, duration: Duration) {
        // The old timer is swapped out and reset before the new one runs, so the state flow never
        // holds a timer that was replaced.
        factory(id, duration).also {
            //cancel previous, internal
            cancelInternal(it)
        }.run()
    }

    /**
     * [cancel] the current timer
     */
    override suspend fun cancel() {
        cancelInternal()
    }

    private suspend fun cancelInternal(replacement: Timer? = null) {
        // Runs without cancellation because callers are often being cancelled themselves. Clearing
        // the timer makes collectLatest cancel the block that called this, and cancelAndJoin
        // cancels job 1, so the swap and reset must still finish.
        withContext(NonCancellable) {
            //cancel previous
            val prevValue = _timer.getAndUpdate { replacement }
            //reset the replaced timer
            prevValue?.reset()
        }
    }

    companion object {
        private val CLEAR_FINISHED_WHEN_MUTED_DELAY = 5.seconds
    }
}
