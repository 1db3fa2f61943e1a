/*
 * Watchdog hook that exits the application when the last remote key event was a press and no
 * further event arrived for over a minute. A background coroutine collects the key event flow and
 * keeps the latest event and its arrival time, and each scheduled run compares these with the
 * clock. If the gap since the previous run exceeds eight schedule intervals, the run treats it as
 * hibernation and resets the state instead of judging the remote.
 */
package org.nortador.desktopapp.startup.impl

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.startup.Hook

class RCUFrozenCheckHook(keyEventPropagator: Flow<KeyEvent>, scheduleTimeInMs: Long, val exitFunction: () -> Nothing) : Hook(scheduleTimeInMs) {

    private val scope = CoroutineScope(Dispatchers.Default)

    @Volatile
    lateinit var lastEvent: KeyEvent
    @Volatile
    var lastReceived: Long = System.nanoTime() // nanos

    private var lastExecutionTime: Long = System.nanoTime()
    /**
     * With a 10000 ms schedule this is 80000 ms, which is 80,000,000,000 ns.
     */
    private val executionDelayShowingHibernation: Long = 8*scheduleTimeInMs.milliseconds.inWholeNanoseconds
    private val keyEventRetrievalJob: Job

    init {
        // Runs before the collector starts, so the lateinit lastEvent is set before any run or log
        // line reads it.
        reset()

        keyEventRetrievalJob = scope.launch {
            keyEventPropagator.collect {
                lastReceived = System.nanoTime()
                lastEvent = it
            }
        }
    }

    override suspend fun internalExecute() {
        if (wasHibernating()) {
            reset()
        } else {
            if (isRCUFrozen()) {
                logger.error { "FATAL: Detected RCU frozen. Last received event was: ${lastEvent.keyCode}" }
                Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_RCU_FROZEN)
                // Wait a few seconds before exiting
                delay(3000)
                exitFunction()
            } else {
                lastExecutionTime = System.nanoTime()
            }
        }
    }

    private fun isRCUFrozen(): Boolean {
        // An Up event, or any event newer than one minute, keeps this false.
        return (lastEvent.keyAction == KeyEventAction.Down && System.nanoTime() - lastReceived > MAX_INTERVAL_BEFORE_RELEASE_KEY)
    }

    private fun wasHibernating(): Boolean {
        return System.nanoTime() - lastExecutionTime > executionDelayShowingHibernation
    }

    private fun reset() {
        lastEvent = KeyEvent(KeyEventAction.Up, KeyCode.MIC)
        lastReceived = System.nanoTime()
        lastExecutionTime = System.nanoTime()
    }

    companion object {
        val MAX_INTERVAL_BEFORE_RELEASE_KEY = 1.minutes.inWholeNanoseconds
    }
}
