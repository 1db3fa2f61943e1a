/*
 * Plays spoken text one request at a time by loading a playable through the factory in a
 * background coroutine and replacing whatever is already playing. Every call to play or interrupt
 * runs under the mutex, which reads and replaces the pending load job and the active playable. A
 * request is dropped when the same text is still loading or is already audible. interrupt cancels
 * any load before stopping the active playable.
 */
package org.nortador.desktopapp.texttospeech

import mu.KotlinLogging
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private val logger = KotlinLogging.logger {}

class TextToSpeechPlayerImpl(
    private val factory: TextToSpeechPlayableFactory,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) : TextToSpeechPlayer {

    private val mutex = Mutex()

    /**
     * Gives the launched job the text it loads, while delegating every Job call to that job, so
     * duplicate requests can be matched by text.
     */
    private class LoadJob(val text: String, job: Job) : Job by job
    private var pending: LoadJob? = null
    private var active: TextToSpeechPlayable? = null

    override val isPlaying: Boolean
        get() = active?.isPlaying() == true

    override suspend fun play(text: String) {
        // For example, "  Hello " and "hello" become the same request for the duplicate checks
        // below.
        val s = text.lowercase().trim()
        if (s.isEmpty()) {
            logger.error("Playback ignored, empty text")
            return
        }
        playInternal(s)
    }

    private suspend fun playInternal(text: String) {
        mutex.withLock {
            logger.debug("Playback requested, text '$text'")

            // A finished or cancelled job with the same text does not block a new request.
            if (pending?.let { it.isActive && it.text == text } == true) {
                logger.debug("Playback ignored, already pending, text: '$text'")
                return
            }
            if (active?.takeIf { it.isPlaying() }?.text == text) {
                logger.debug("Playback ignored, already playing, text: '$text'")
                // A pending load of different text is dropped, so the playback already heard keeps
                // going.
                pending?.cancelAndJoin()
                return
            }

            // cancelAndJoin waits through the NonCancellable section, so an earlier load that is
            // already starting playback finishes setting active first.
            pending?.cancelAndJoin()
            pending = LoadJob(
                text, scope.launch {
                    try {
                        logger.debug { "Loading playable ..., text '$text'" }
                        val playable = factory.get(text)

                        // Once created, the playable is always handed over to active, so it is
                        // stopped and released like any other playback.
                        withContext(NonCancellable) {
                            logger.debug { "Starting playback ..., text '$text'" }
                            // Stop whatever is currently playing before starting the new playable
                            active?.run {
                                interrupt()
                                awaitFinished()
                            }

                            playable.play()
                            active = playable
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        logger.error(t) { "Playback failed, text: '$text'" }
                    }
                }
            )
        }
    }

    override suspend fun interrupt() {
        mutex.withLock {
            // The load is cancelled first, so a playable it has already started is set as active
            // and then stopped below.
            pending?.cancelAndJoin()
            pending = null

            active?.interrupt()
            active?.awaitFinished()
            active = null
        }
    }
}
