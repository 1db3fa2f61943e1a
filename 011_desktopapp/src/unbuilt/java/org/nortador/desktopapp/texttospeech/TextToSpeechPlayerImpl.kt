package org.nortador.desktopapp.texttospeech

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName

/**
 * Implementation of [TextToSpeechPlayer]
 *
 * @property factory Factory to create [TextToSpeechPlayable] to be played
 * @property scope Coroutine scope associated to this player
 *
 */
class TextToSpeechPlayerImpl
constructor(
    private val factory: TextToSpeechPlayableFactory,
    /**
     * Scope used to load and start [TextToSpeechPlayable]
     * (defaults to a new scope on [Dispatchers.Default])
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) : TextToSpeechPlayer {

    // Wraps the launched job with its text so [pending] can be cancelled and joined directly and
    // still compared by text.
    private class LoadJob(val text: String, job: Job) : Job by job

    /**
     * Mutex to manage text to speech status
     * (see internal comments in [playInternal])
     */
    private val mutex = Mutex()

    /**
     * [TextToSpeechPlayable] is loading ([factory]) for a given text
     */
    private var pending: LoadJob? = null

    /**
     * Last started [TextToSpeechPlayable]
     */
    internal var active: TextToSpeechPlayable? = null

    override suspend fun play(text: String) {
        // Normalizing here makes the duplicate checks case- and whitespace-insensitive, so "
        // Hello" and "hello" count as the same text.
        val playingText = text.lowercase().trim()
        if (playingText.isEmpty()) {
            logger.error("Playback ignored, empty text")
            return
        }
        playInternal(playingText)
    }

    /**
     * Play internal method
     *
     * @param text Text to be played
     */
    private suspend fun playInternal(text: String): Unit = mutex.withLock {
        logger.debug("Playback requested, text '$text'")
        /**
         * Playback is either:
         * - Pending ([pending] is in progress)
         * - Playing ([active] is playing)
         *
         * Logic is:
         * - If text is already pending, do nothing
         * - If text is already playing, cancel any pending load and do nothing else
         * - Otherwise cancel any pending load and start loading the text
         * - Once loaded, interrupt already playing text (if any) and play the new one
         * Note: There is no queue, the latest text is played as soon as possible
         * and the current one is interrupted if any
         */
        if (pending?.isActive == true && pending?.text == text) {
            logger.debug("Playback ignored, already pending, text: '$text'")
            return
        }
        if (active?.text == text &&
            active?.isPlaying() == true
        ) {
            logger.debug("Playback ignored, already playing, text: '$text'")
            // A newer, different load is dropped so the text already playing keeps going.
            pending?.cancelAndJoin()
            return
        }
        // The mutex makes this cancel-and-replace atomic, so at most one load is ever in flight.
        pending?.cancelAndJoin()
        pending = LoadJob(
            // Note: scope.launch result is stored as a [LoadJob]
            text = text,
            job = scope.launch {
                try {
                    logger.debug { "Loading playable ..., text '$text'" }
                    val playable = factory.get(text)
                    logger.debug { "Starting playback ..., text '$text'" }
                    // The previous playable is fully stopped before the new one starts, so two
                    // never overlap.
                    active?.let {
                        it.interrupt()
                        awaitFinished(it)
                    }
                    playable.play()
                    // Assigned only after play() returns without throwing.
                    active = playable
                } catch (ce: CancellationException) {
                    // Rethrown so cancelAndJoin sees a cancelled job, not a logged failure.
                    throw ce
                } catch (t: Throwable) {
                    logger.error(t) { "Playback failed, text: '$text'" }
                    Metric.instance().counterIncrement(MetricName.TTS_ERROR)
                }
            }
        )
    }

    override suspend fun interrupt() {
        mutex.withLock {
            pending?.cancelAndJoin()
            pending = null
            active?.interrupt()
            active?.let {
                awaitFinished(it)
            }
            // Cleared so a later request for the same text is not ignored as already playing.
            active = null
        }
    }
}
