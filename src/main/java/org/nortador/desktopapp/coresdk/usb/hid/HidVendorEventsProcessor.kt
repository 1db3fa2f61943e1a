/*
 * Turns five-byte HID reports from a remote into key Down and Up events for a KeyEventDispatcher.
 * attachDeviceJob opens the device and reads in a loop on the IO dispatcher, passing each
 * non-empty report to onEvent. onEvent maps the report to a KeyCode through toKeyCode, releases
 * the previously held key and presses the new one. For repeatable keys, a coroutine in
 * keystrokeRepeatScope keeps resending Down until the next report cancels it. The read loop,
 * onEvent and the cleanup all share currentlyPressedKeyCode and keystrokeRepeatJob, and when
 * reading ends the device is closed and any held key gets its Up.
 */
package org.nortador.desktopapp.coresdk.usb.hid

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runInterruptible
import org.hid4java.HidDevice
import org.hid4java.HidServicesListener
import org.hid4java.event.HidServicesEvent
import mu.KotlinLogging
import org.jetbrains.annotations.VisibleForTesting
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEventDispatcher

/**
 * Tracks at most one held key. A new press normally releases the previous key first, except in the
 * air mouse workaround.
 */
class HidVendorEventsProcessor(
    private val keyEventDispatcher: KeyEventDispatcher,
    private val keystrokeRepeatScope: CoroutineScope =
        CoroutineScope(Dispatchers.Default),
) {

    companion object {

        /**
         * Only these key codes get a repeat job; every other key sends one Down per press and its
         * Up on the next report.
         */
        private val REPEATABLE_KEYCODES =
            setOf(
                KeyCode.UP,
                KeyCode.DOWN,
                KeyCode.LEFT,
                KeyCode.RIGHT,
                KeyCode.VOL_PLUS,
                KeyCode.VOL_MINUS,
                KeyCode.CHAT,
            )

        /**
         * Matched in onEvent before toKeyCode is called, so it never maps to a key code; it only
         * ends the held key.
         */
        val RELEASE = byteArrayOf(0x05, 0x00, 0x00, 0x00, 0x00)

        /**
         * toKeyCode maps a report only when it matches one of these arrays in full, report id
         * included. AIR_MOUSE and AIR_MOUSE_OFF both map to AIRMOUSE, and only onEvent tells them
         * apart.
         */
        val MIC = byteArrayOf(0x05, 0x00, 0x00, 0x00, 0x08)
        val OVERLAY = byteArrayOf(0x05, 0x00, 0x00, 0x00, 0x01)
        val AIR_MOUSE = byteArrayOf(0x05, 0x00, 0x00, 0x00, 0x02)
        val AIR_MOUSE_OFF = byteArrayOf(0x05, 0x00, 0x00, 0x00, 0x04)
        val DPAD_UP = byteArrayOf(0x05, 0x00, 0x00, 0x00, 0x40.toByte())
        val DPAD_DOWN = byteArrayOf(0x05, 0x00, 0x00, 0x00, 0x80.toByte())
        val DPAD_LEFT = byteArrayOf(0x05, 0x00, 0x00, 0x00, 0x10)
        val DPAD_RIGHT = byteArrayOf(0x05, 0x00, 0x00, 0x00, 0x20)
        val BACK = byteArrayOf(0x05, 0x00, 0x00, 0x02, 0x00)
        val CHAT = byteArrayOf(0x05, 0x00, 0x00, 0x10, 0x00)

        val THUMBS_UP = byteArrayOf(0x05, 0x00, 0x04, 0x00, 0x00)
        val THUMBS_DOWN = byteArrayOf(0x05, 0x00, 0x08, 0x00, 0x00)
        val CENTER_BUTTON = byteArrayOf(0x05, 0x00, 0x00, 0x01, 0x00)
        val VOLUME_UP = byteArrayOf(0x05, 0x00, 0x01, 0x00, 0x00)
        val VOLUME_DOWN = byteArrayOf(0x05, 0x00, 0x02, 0x00, 0x00)

        val BUTTON_1 = byteArrayOf(0x05, 0x00, 0x00, 0x04, 0x00)
        val BUTTON_2 = byteArrayOf(0x05, 0x00, 0x00, 0x08, 0x00)
        val BUTTON_3 = byteArrayOf(0x05, 0x00, 0x00, 0x20, 0x00)
        val BUTTON_4 = byteArrayOf(0x05, 0x00, 0x00, 0x40, 0x00)
        val MISSION_CONTROL = byteArrayOf(0x05, 0x00, 0x00, 0x80.toByte(), 0x00)


        /**
         * Milliseconds from the first Down to the first repeat; REPEAT_DELAY is the gap between
         * the repeats after that.
         */
        @VisibleForTesting const val INITIAL_DELAY = 500L

        @VisibleForTesting const val REPEAT_DELAY = 200L

        /**
         * A report is the report id and four key bytes; a read waits at most READ_TIMEOUT ms, so
         * cancellation is seen at least that often.
         */
        private const val REPORT_SIZE = 5
        private const val READ_TIMEOUT = 250
    }

    private val log = KotlinLogging.logger {}

    /**
     * Key whose Down was dispatched and whose Up is still owed, or null when nothing is held. It
     * is written both by onEvent and by the cleanup in attachDeviceJob.
     */
    private var currentlyPressedKeyCode: KeyCode? = null

    /**
     * getAndSet(null) hands the running job to exactly one caller to cancel, so it is never
     * cancelled twice or left running after being replaced.
     */
    private val keystrokeRepeatJob = AtomicReference<Job?>(null)

    /**
     * Cancelling and joining the repeat job first ensures no repeat Down can be dispatched after
     * the Up or new Down that this report produces.
     */
    suspend fun onEvent(bytes: ByteArray) {
        keystrokeRepeatJob.getAndSet(null)?.cancelAndJoin()
        when {
            bytes.contentEquals(RELEASE) -> {
                // A release that arrives while nothing is held dispatches nothing.
                currentlyPressedKeyCode?.also { validKeyCode ->
                    log.debug { "Released key code: $validKeyCode" }
                    dispatchKeyEvent(KeyEventAction.Up, validKeyCode)
                    currentlyPressedKeyCode = null
                }
            }

            else -> {
                val airMouseOff = bytes.contentEquals(AIR_MOUSE_OFF)
                // An unknown report returns here after the repeat has already stopped, while the
                // previous key still counts as held.
                val newKeyCode = toKeyCode(bytes) ?: return
                log.debug {
                    "Pressed key code: $newKeyCode" +
                            (if (newKeyCode == KeyCode.AIRMOUSE && airMouseOff) " (off)"
                            else "") +
                                    " previous: $currentlyPressedKeyCode" +
                                    " (releasing previous key code if not null)"
                }
                // Example: MIC is held and AIR_MOUSE_OFF arrives. AIRMOUSE gets a Down and an Up,
                // MIC stays current, and no repeat job starts, because the return skips everything
                // below.
                currentlyPressedKeyCode?.also { previousKeyCode ->
                    if (workaroundDispatchKeyUpEvent(previousKeyCode, newKeyCode, airMouseOff)) {
                        log.debug {
                            "Airmouse workaround triggered: " +
                                    "generated a press and release for the $newKeyCode key, " +
                                    "and kept the previous $previousKeyCode key pressed"
                        }
                        return
                    }
                }
                currentlyPressedKeyCode = newKeyCode
                // Some keys re-send an event so they can be pressed and held to repeat.
                val isRepeatable = newKeyCode in REPEATABLE_KEYCODES
                if (isRepeatable) {
                    // The first Down is sent here, before the next report is read, so a release
                    // cannot cancel it; the job sends the repeats.
                    dispatchKeyEvent(KeyEventAction.Down, newKeyCode)
                    dispatchRepeatingKeyEvent(newKeyCode)
                        .let { keystrokeRepeatJob.set(it) }
                } else {
                    dispatchKeyEvent(KeyEventAction.Down, newKeyCode)
                }
            }
        }
    }

    /**
     * Releases the previously pressed key code, unless the air mouse is being turned off while
     * the mic key is pressed: then a press and release of the new key code is dispatched instead
     * and the previous key code stays pressed.
     *
     * @return true if the workaround was applied.
     */
    private suspend fun workaroundDispatchKeyUpEvent(
        previousKeyCode: KeyCode,
        newKeyCode: KeyCode,
        airMouseOff: Boolean
    ): Boolean =
        (newKeyCode == KeyCode.AIRMOUSE &&
                previousKeyCode == KeyCode.MIC &&
                airMouseOff)
            .also {
                if (it) {
                    dispatchKeyEvent(KeyEventAction.Down, newKeyCode)
                    dispatchKeyEvent(KeyEventAction.Up, newKeyCode)
                } else {
                    // Don't dispatch the Up key if the workaround branch has been triggered.
                    dispatchKeyEvent(KeyEventAction.Up, previousKeyCode)
                }
            }

    /**
     * Reads the device's reports until the job is cancelled or a read fails (device gone), and
     * turns each into key events. A failed read is reported to [listener].
     */
    suspend fun attachDeviceJob(hidDevice: HidDevice, listener: HidServicesListener) {
        // An already open device is reused. A failed open returns without notifying the listener
        // and without touching the key state.
        if (!hidDevice.isOpen && !hidDevice.open()) {
            log.error { "Unable to open HID device ${hidDevice.serialNumber}: ${hidDevice.lastErrorMessage}" }
            return
        }
        // The buffer is reused for every read, so copyOf gives onEvent its own array holding only
        // the bytes actually read.
        val buffer = ByteArray(REPORT_SIZE)
        try {
            while (currentCoroutineContext().isActive) {
                // runInterruptible lets cancellation interrupt the blocking read, and the timeout
                // bounds how long the loop can go without rechecking isActive.
                val size = runInterruptible(Dispatchers.IO) { hidDevice.read(buffer, READ_TIMEOUT) }
                when {
                    // A size of zero means the read timed out with no report, so the loop simply
                    // reads again.
                    size > 0 -> onEvent(buffer.copyOf(size))
                    size < 0 -> {
                        log.warn { "HID read failed: ${hidDevice.lastErrorMessage}" }
                        listener.hidFailure(HidServicesEvent(hidDevice))
                        break
                    }
                }
            }
        } finally {
            // This cleanup runs after cancellation, after a failed read, or when onEvent throws.
            hidDevice.close()
            // NonCancellable lets the join and the final Up suspend even while this job is being
            // cancelled, so the dispatcher is not left with a key held down.
            withContext(NonCancellable) {
                keystrokeRepeatJob.getAndSet(null)?.cancelAndJoin()
                currentlyPressedKeyCode?.also { dispatchKeyEvent(KeyEventAction.Up, it) }
                currentlyPressedKeyCode = null
            }
        }
    }

    /**
     * Returns the launched job without waiting for it. The job loops until onEvent or the
     * attachDeviceJob cleanup cancels it, and it notices cancellation at each delay.
     */
    private fun dispatchRepeatingKeyEvent(validKeyCode: KeyCode) =
        keystrokeRepeatScope.launch {
            // Holding a key for 1000 ms sends Down at 0 (from onEvent), 500, 700 and 900 ms, and
            // only one Up on release.
            var currentDelay = INITIAL_DELAY
            while (true) {
                delay(currentDelay)
                dispatchKeyEvent(KeyEventAction.Down, validKeyCode)
                currentDelay = REPEAT_DELAY
            }
        }

    private suspend fun dispatchKeyEvent(keyAction: KeyEventAction, keyCode: KeyCode) =
        keyEventDispatcher.dispatch(KeyEvent(keyAction, keyCode))

    /**
     * Checks the patterns in order using exact matches; a report of any other length or content is
     * logged and yields null.
     */
    private fun toKeyCode(bytes: ByteArray): KeyCode? =
        when {
            bytes.contentEquals(MIC) -> KeyCode.MIC
            bytes.contentEquals(OVERLAY) -> KeyCode.OVERLAY
            bytes.contentEquals(AIR_MOUSE) -> KeyCode.AIRMOUSE
            bytes.contentEquals(AIR_MOUSE_OFF) -> KeyCode.AIRMOUSE
            bytes.contentEquals(DPAD_UP) -> KeyCode.UP
            bytes.contentEquals(DPAD_DOWN) -> KeyCode.DOWN
            bytes.contentEquals(DPAD_LEFT) -> KeyCode.LEFT
            bytes.contentEquals(DPAD_RIGHT) -> KeyCode.RIGHT
            bytes.contentEquals(BACK) -> KeyCode.BACK
            bytes.contentEquals(CHAT) -> KeyCode.CHAT
            bytes.contentEquals(THUMBS_UP) -> KeyCode.THUMBS_UP
            bytes.contentEquals(THUMBS_DOWN) -> KeyCode.THUMBS_DOWN
            bytes.contentEquals(CENTER_BUTTON) -> KeyCode.SELECT
            bytes.contentEquals(VOLUME_UP) -> KeyCode.VOL_PLUS
            bytes.contentEquals(VOLUME_DOWN) -> KeyCode.VOL_MINUS
            bytes.contentEquals(BUTTON_1) -> KeyCode.SHORTCUT_1
            bytes.contentEquals(BUTTON_2) -> KeyCode.SHORTCUT_2
            bytes.contentEquals(BUTTON_3) -> KeyCode.SHORTCUT_3
            bytes.contentEquals(BUTTON_4) -> KeyCode.SHORTCUT_4
            bytes.contentEquals(MISSION_CONTROL) -> KeyCode.MISSION_CONTROL
            else -> {
                log.warn { "Unknown key code: ${bytes.contentToString()}" }
                null
            }
        }
}
