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
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.usb.USBStaticDataProvider
import org.nortador.desktopapp.crashreporter.ThreadDumpRecorder
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.startup.Hook
import org.nortador.sharedui.res.Strings

/**
 * Hook that handles RCU issues.
 *
 * On released keys this hook doesn't do anything. The flow is essentially used to check the last key that was pressed.
 * On periodic checks, if that key is still pressed and no state has changed and at least a [MAX_INTERVAL_BEFORE_RELEASE_KEY]
 * has passed since we got the last event, we restart the application.
 *
 * The hook performs also hibernation detection. If between two consecutive executions
 * there is a gap greater than [executionDelayShowingHibernation], we assume the machine was hibernated and
 * the last received keyEvent couldn't be valued.
 *
 * The last key pressed allows us to log the [KeyCode] value of the last event we got.
 */
@Suppress("MagicNumber")
class RCUFrozenCheckHook(
    keyEventPropagator: Flow<KeyEvent>,
    scheduleTimeInMs: Long,
    private val restartFunction: RestartFunction,
    private val usbStaticDataProvider: USBStaticDataProvider,
    private val crashReporter: CrashReporter,
    private val threadDumpRecorder: ThreadDumpRecorder,
    val exitFunction: () -> Unit
) : Hook(scheduleTimeInMs) {
    companion object {
        /**
         * One minute is 60,000,000,000 ns, to match System.nanoTime differences.
         */
        val MAX_INTERVAL_BEFORE_RELEASE_KEY = 1.minutes.inWholeNanoseconds
        const val SENTRY_MESSAGE = "FATAL: RCU Frozen"
        const val TAG_DONGLE_HW_VERSION = "Dongle HW version"
        const val TAG_DONGLE_FW_VERSION = "Dongle FW version"
        const val TAG_REMOTE_HW_VERSION = "RCU HW version"
        const val TAG_REMOTE_FW_VERSION = "RCU FW version"
    }

    private val scope = CoroutineScope(Dispatchers.Default)
    internal lateinit var lastEvent: KeyEvent
    internal var lastReceived: Long = System.nanoTime() // must store the timestamp on instantiation
    private var lastExecutionTime = System.nanoTime() // must store the timestamp on instantiation
    /**
     * Eight schedule periods in nanoseconds; with a 30,000 ms schedule, a gap over 240 s between
     * runs is treated as hibernation.
     */
    private val executionDelayShowingHibernation = 8 * scheduleTimeInMs.milliseconds.inWholeNanoseconds
    private val keyEventRetrievalJob: Job

    init {
        // Must run before the collector starts so lastEvent is set before isRCUFrozen reads it;
        // reading an unset lateinit property throws.
        reset()
        keyEventRetrievalJob = scope.launch {
            keyEventPropagator.collect {
                this@RCUFrozenCheckHook.lastEvent = it
                this@RCUFrozenCheckHook.lastReceived = System.nanoTime()
            }
        }
    }

    override suspend fun internalExecute() {
        if (wasHibernating()) {
            // Drops a key press from before the sleep so the sleep gap is not taken for a stuck
            // key.
            reset()
            return // skip the rest of the execution after hibernation
        }

        when {
            isRCUFrozen() -> {
                getLogger().error { "FATAL: Detected RCU frozen. Last received event was: ${lastEvent.keyCode}" }
                Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_RCU_FROZEN)
                crashReporter.captureFatalWithThreadDump(SENTRY_MESSAGE, threadDumpRecorder.record(), getTags())
                delay(5_000) // wait before restarting
            }
            else -> {
                lastExecutionTime = System.nanoTime() // update the time on valid executions
                return // skip restart as nothing is wrong
            }
        }

        try {
            // handle frozen RCU by restarting the app
            restartFunction.execute()
        } catch (e: Throwable) {
            // Any failure to restart, including errors, falls back to exiting.
            exitFunction()
        }

    }

    /**
     * Specs that are not available are tagged with SUPPORT_NOT_AVAILABLE instead of being left
     * out.
     */
    private fun getTags(): Map<String, String> {
        val dongleSpecs = usbStaticDataProvider.dongleSpecs()
        val remoteSpecs = usbStaticDataProvider.remoteSpecs()

        return mapOf(
            TAG_DONGLE_HW_VERSION to (dongleSpecs?.hardwareVersion ?: Strings.SUPPORT_NOT_AVAILABLE),
            TAG_DONGLE_FW_VERSION to (dongleSpecs?.firmwareVersion ?: Strings.SUPPORT_NOT_AVAILABLE),
            TAG_REMOTE_HW_VERSION to (remoteSpecs?.hardwareVersion ?: Strings.SUPPORT_NOT_AVAILABLE),
            TAG_REMOTE_FW_VERSION to (remoteSpecs?.firmwareVersion ?: Strings.SUPPORT_NOT_AVAILABLE)
        )
    }
    /**
     * Frozen only if the last event was a key press and no event of any kind arrived for over a
     * minute, so any later event, including the release, clears it.
     */
    private fun isRCUFrozen() = lastEvent.keyAction == KeyEventAction.Down &&
            System.nanoTime() - lastReceived > MAX_INTERVAL_BEFORE_RELEASE_KEY

    /**
     * Measured from the last non-frozen run or reset, because the frozen branch never updates
     * lastExecutionTime.
     */
    private fun wasHibernating() = System.nanoTime() - lastExecutionTime > executionDelayShowingHibernation

    private fun reset() {
        // An Up event never counts as frozen; the key code only shows in the log line.
        lastEvent = KeyEvent(KeyEventAction.Up, KeyCode.MIC)
        lastReceived = System.nanoTime()
        lastExecutionTime = System.nanoTime()
    }
}
