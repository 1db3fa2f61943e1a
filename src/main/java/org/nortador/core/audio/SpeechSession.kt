/*
 * Declares a speech session that exposes open, send, close and fail operations and publishes its
 * progress as a StateFlow of State. State records bytes sent, open and close times, and the
 * transcript result, and derives phase flags and a close-to-transcript delay from them.
 */
package org.nortador.core.audio

import kotlin.Result
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimedValue
import kotlin.time.toDuration

import kotlinx.coroutines.flow.StateFlow

/**
 * Represents a speech session.
 *
 */
interface SpeechSession : SpeechSessionInfo {

    /**
     * closeToTranscriptTime subtracts closeTime from the result's duration: close at 2 s and a
     * transcript timed at 3 s give 1 s; it is null without a close time or a successful result.
     */
    data class State(
        val bytesSent: Int = 0,
        val openTime: Duration? = null,
        val closeTime: Duration? = null,
        val result: Result<TimedValue<String>>? = null,
    ) {
        /**
         * Ready only while openTime, closeTime and result are all unset.
         */
        val isReady: Boolean get() = !isOpen && !isClosed && !hasResult
        /**
         * A close time or any result ends the open phase, even though openTime stays set.
         */
        val isOpen: Boolean get() = openTime != null && !isClosed && !hasResult
        val isClosed: Boolean get() = closeTime != null
        val hasResult: Boolean get() = result != null

        /**
         * From the close of the stream to the final transcript.
         */
        val closeToTranscriptTime: Duration? get() = closeTime?.let { close -> result?.getOrNull()?.duration?.minus(close) }

        override fun toString(): String =
            "State(result=$result, isReady=$isReady, isOpen=$isOpen, isClosed=$isClosed, " +
                "hasResult=$hasResult, openTime=$openTime, closeTime=$closeTime, " +
                "closeToTranscriptTime=$closeToTranscriptTime, bytesSent=$bytesSent)"
    }

    companion object {
        /**
         * A five-second constant shared through the companion object.
         */
        val RESULT_TIMEOUT: Duration = 5.toDuration(DurationUnit.SECONDS)
    }

    /**
     * Time to wait for the session result.
     */
    val resultTimeout: Duration

    /**
     * Session state.
     */
    val state: StateFlow<State>

    suspend fun open()
    suspend fun send(frame: ByteArray)
    suspend fun close()
    suspend fun fail(cause: Throwable)
}
