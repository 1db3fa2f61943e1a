package org.nortador.desktopapp.texttospeech

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Determines if the [TextToSpeechPlayable] is ready.
 */
fun TextToSpeechPlayable.isReady() =
    state.value is TextToSpeechPlayableState.Ready

/**
 * Determines if the [TextToSpeechPlayable] is playing.
 */
fun TextToSpeechPlayable.isPlaying() =
    state.value is TextToSpeechPlayableState.Playing

/**
 * Determines if the [TextToSpeechPlayable] is interrupting.
 */
fun TextToSpeechPlayable.isInterrupting() =
    state.value is TextToSpeechPlayableState.Interrupting

/**
 * Determines if the [TextToSpeechPlayable] is interrupted.
 */
fun TextToSpeechPlayable.isInterrupted() =
    state.value is TextToSpeechPlayableState.Interrupted

/**
 * Determines if the [TextToSpeechPlayable] is completed.
 */
fun TextToSpeechPlayable.isCompleted() =
    state.value is TextToSpeechPlayableState.Completed

/**
 * Determines if the [TextToSpeechPlayable] is finished.
 */
fun TextToSpeechPlayable.isFinished() =
    state.value is TextToSpeechPlayableState.Finished

/**
 * Determines if the [TextToSpeechPlayable] is active.
 */
fun TextToSpeechPlayable.isActive() =
    state.value is TextToSpeechPlayableState.Active

/**
 * Suspends executing the current coroutine until [TextToSpeechPlayable] is in
 * the [TextToSpeechPlayableState.Playing] state.
 */
suspend fun TextToSpeechPlayable.awaitPlaying() =
    state.first { it is TextToSpeechPlayableState.Playing }

/**
 * Suspends executing the current coroutine until [TextToSpeechPlayable] is in
 * the [TextToSpeechPlayableState.Interrupting] state.
 */
suspend fun TextToSpeechPlayable.awaitInterrupting() =
    state.first { it is TextToSpeechPlayableState.Interrupting }

/**
 * Suspends executing the current coroutine until [TextToSpeechPlayable] is in
 * the [TextToSpeechPlayableState.Interrupted] state.
 */
suspend fun TextToSpeechPlayable.awaitInterrupted() =
    state.first { it is TextToSpeechPlayableState.Interrupted }

/**
 * Suspends executing the current coroutine until [TextToSpeechPlayable] is in
 * the [TextToSpeechPlayableState.Completed] state.
 */
suspend fun TextToSpeechPlayable.awaitCompleted() =
    state.first { it is TextToSpeechPlayableState.Completed }

/**
 * Suspends executing the current coroutine until [TextToSpeechPlayable] is in
 * the [TextToSpeechPlayableState.Finished] state.
 */
suspend fun TextToSpeechPlayable.awaitFinished() =
    state.first { it is TextToSpeechPlayableState.Finished }

/**
 * Suspends executing the current coroutine until [TextToSpeechPlayable] is in
 * the [TextToSpeechPlayableState.Active] state.
 */
suspend fun TextToSpeechPlayable.awaitActive() =
    state.first { it is TextToSpeechPlayableState.Active }

interface TextToSpeechPlayable {
    val text: String
    val state: StateFlow<TextToSpeechPlayableState>
    suspend fun play()
    suspend fun interrupt()
}
