/*
 * Detects a remote whose key appears stuck down and restarts the app when it finds one. A
 * background collector stores the latest key event and when it arrived, and each scheduled
 * internalExecute checks these against the clock. A Down event with no later event for over a
 * minute counts as frozen: the hook reports a fatal crash with a thread dump and version tags,
 * waits five seconds, then runs the restart function and calls exitFunction if that throws. A gap
 * between runs longer than eight schedule periods is treated as sleep and resets the tracked
 * state.
 */
package org.nortador.desktopapp.startup.impl

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.nortador.agent.KeyEventAction
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.crashreporter.ThreadDumpRecorder
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.startup.Hook
import org.nortador.sharedui.res.Strings

class RCUFrozenCheckHook(
	keyEventPropagator: Flow<KeyEvent>,
	scheduleTimeInMs: Long,
	private val restartFunction: RestartFunction,
	private val usbStaticRemoteInfoProvider: USBStaticRemoteInfoProvider,
	private val crashReporter: CrashReporter,
	private val threadDumpRecorder: ThreadDumpRecorder,
	dispatcher: CoroutineDispatcher = Dispatchers.Default,
	val exitFunction: () -> Unit,
) : Hook(scheduleTimeInMs) {
	private val scope = CoroutineScope(dispatcher)
	/**
	 * Volatile because the collector coroutine writes these on the dispatcher while
	 * internalExecute reads them on the hook's own path.
	 */
	@Volatile
	private lateinit var lastEvent: KeyEvent
	@Volatile
	private var lastReceived: Long = System.nanoTime()
	private var lastExecutionTime = System.nanoTime()

	// a gap this long between executions means the machine was asleep
	private val executionDelayShowingHibernation =
		8 * scheduleTimeInMs.toDuration(DurationUnit.MILLISECONDS).inWholeNanoseconds
	private val keyEventRetrievalJob: Job

	init {
		// Sets lastEvent before any event arrives, so the lateinit read in isRCUFrozen and the log
		// line never fail.
		reset()
		keyEventRetrievalJob =
			scope.launch {
				keyEventPropagator.collect {
					lastReceived = System.nanoTime()
					lastEvent = it
				}
			}
	}

	override suspend fun internalExecute() {
		// After sleep, a held Down event would look older than a minute, so the state is reset to
		// Up and restamped instead of being checked.
		if (wasHibernating()) {
			reset()
			return
		}

		if (isRCUFrozen()) {
			logger.error { "FATAL: Detected RCU frozen. Last received event was: ${lastEvent.keyCode}" }
			crashReporter.captureFatalWithThreadDump(SENTRY_MESSAGE, threadDumpRecorder.record(), getTags())
			delay(5_000)
		} else {
			// Only a healthy run moves lastExecutionTime forward; the frozen path goes on to
			// restart.
			lastExecutionTime = System.nanoTime()
			return
		}
		// Any exception from the restart falls back to exitFunction.
		runCatching {
			restartFunction.execute()
		}.onFailure {
			exitFunction.invoke()
		}
	}

	private fun getTags(): Map<String, String> {
		val dongleSpecs = usbStaticRemoteInfoProvider.dongleSpecs()
		val remoteSpecs = usbStaticRemoteInfoProvider.remoteSpecs()
		// Each missing spec or version is replaced by the not-available string.
		return mapOf(
			TAG_DONGLE_HW_VERSION to (dongleSpecs?.hardwareVersion?.version ?: Strings.SUPPORT_NOT_AVAILABLE),
			TAG_DONGLE_FW_VERSION to (dongleSpecs?.firmwareVersion?.version ?: Strings.SUPPORT_NOT_AVAILABLE),
			TAG_REMOTE_HW_VERSION to (remoteSpecs?.hardwareVersion?.version ?: Strings.SUPPORT_NOT_AVAILABLE),
			TAG_REMOTE_FW_VERSION to (remoteSpecs?.firmwareVersion?.version ?: Strings.SUPPORT_NOT_AVAILABLE),
		)
	}

	private fun isRCUFrozen(): Boolean {
		// An Up event is never frozen; a Down event received 61 seconds ago is, one received 59
		// seconds ago is not.
		return lastEvent.keyAction == KeyEventAction.Down &&
			System.nanoTime() - lastReceived > MAX_INTERVAL_BEFORE_RELEASE_KEY
	}

	/**
	 * Uses nanoTime differences, so wall-clock changes do not affect the check.
	 */
	private fun wasHibernating(): Boolean = System.nanoTime() - lastExecutionTime > executionDelayShowingHibernation

	private fun reset() {
		lastEvent = KeyEvent(KeyEventAction.Up, KeyCode.MIC)
		lastReceived = System.nanoTime()
		lastExecutionTime = System.nanoTime()
	}

	companion object {
		val MAX_INTERVAL_BEFORE_RELEASE_KEY = 1.toDuration(DurationUnit.MINUTES).inWholeNanoseconds
		const val SENTRY_MESSAGE = "FATAL: RCU Frozen"
		const val TAG_DONGLE_HW_VERSION = "Dongle HW version"
		const val TAG_DONGLE_FW_VERSION = "Dongle FW version"
		const val TAG_REMOTE_HW_VERSION = "RCU HW version"
		const val TAG_REMOTE_FW_VERSION = "RCU FW version"
	}
}
