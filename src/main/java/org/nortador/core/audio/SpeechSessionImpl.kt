package org.nortador.core.audio

import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.nortador.core.analytics.AnalyticsSpeechSessionResultLogger
import org.nortador.core.encryption.Encryptor
import org.nortador.core.spacecontextservice.SpaceContextService
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Streams one utterance to the cloud: a start segment on [open], a frame per [send], an end
 * segment on [close]; the result is the final transcript of [requestId].
 */
internal class SpeechSessionImpl(
    internal val spaceContextService: SpaceContextService,
    audioConfig: AudioFormat,
    override val ordinal: Int,
    private val encryptor: Lazy<Encryptor>,
    private val resultLogger: AnalyticsSpeechSessionResultLogger,
    override val resultTimeout: Duration = SpeechSession.RESULT_TIMEOUT,
    internal val log: Logger = LoggerFactory.getLogger(SpeechSession::class.java),
) : SpeechSession {

    companion object {
        val OPEN_TIME_LIMIT: Duration = 60.seconds
    }

    override val audioFormat: AudioFormat = audioConfig
    override val requestId: String = UUID.randomUUID().toString()

    private val created = TimeSource.Monotonic.markNow()

    /**
     * Time since the session was created.
     */
    internal val now: Duration get() = created.elapsedNow()

    private val _state = MutableStateFlow(SpeechSession.State())
    override val state: StateFlow<SpeechSession.State> = _state.asStateFlow()

    private val mutex = Mutex()
    private var index = 0
    private var closeWatchdog: Job? = null
    private var resultWatchdog: Job? = null

    internal fun update(change: (SpeechSession.State) -> SpeechSession.State) {
        val finished = synchronized(this) {
            val old = _state.value
            change(old).also { _state.value = it }.takeIf { old.result == null && it.result != null }
        }
        finished?.let { resultLogger.log(requestId, it) }
    }

    override suspend fun open() = mutex.withLock {
        check(state.value.isReady) { "Session cannot be opened: ${state.value}" }
        spaceContextService.sendSpeechSegment(StartSegment(index, this), encryptor.value)
        index++
        update(OpenStateUpdate(this))
        closeWatchdog = spaceContextService.launch { CloseWatchdog(this@SpeechSessionImpl).run() }
    }

    override suspend fun send(frame: ByteArray) = mutex.withLock {
        check(state.value.isOpen) { "Session is not open: ${state.value}" }
        spaceContextService.sendSpeechSegment(FrameSegment(frame, index, this), encryptor.value)
        index++
        update(SendStateUpdate(frame))
    }

    override suspend fun close() = mutex.withLock {
        check(state.value.isOpen) { "Session is not open: ${state.value}" }
        closeWatchdog?.cancel()
        // Listening starts before the end goes out, so an early transcript is not missed.
        resultWatchdog = spaceContextService.launch(start = CoroutineStart.UNDISPATCHED) { ResultWatchdog(this@SpeechSessionImpl).run() }
        spaceContextService.sendSpeechSegment(EndSegment(index, this), encryptor.value)
        index++
        update(CloseStateUpdate(this))
    }

    override suspend fun fail(cause: Throwable) {
        closeWatchdog?.cancel()
        resultWatchdog?.cancel()
        log.warn("Speech session $requestId failed: $cause")
        update(FailStateUpdate(cause))
    }

    override fun toString(): String = "SpeechSession(requestId=$requestId, ordinal=$ordinal)"
}
