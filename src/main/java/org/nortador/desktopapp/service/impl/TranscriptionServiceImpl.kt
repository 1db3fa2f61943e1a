package org.nortador.desktopapp.service.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.nortador.desktopapp.service.TranscriptionService
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase

/**
 * Keeps the latest transcript of the last requests, in the order they came.
 */
class TranscriptionServiceImpl(
    private val observeUserTranscriptionUseCase: Lazy<ObserveUserTranscriptionUseCase>,
) : TranscriptionService {
    private val scope = CoroutineScope(Dispatchers.Default)
    private val transcripts = LinkedHashMap<String, String>()
    private var job: Job? = null

    @Synchronized
    override fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            observeUserTranscriptionUseCase.value.userTranscription.collect {
                synchronized(this@TranscriptionServiceImpl) {
                    transcripts[it.requestId] = it.transcript
                    if (transcripts.size > KEPT_REQUESTS) transcripts.remove(transcripts.keys.first())
                }
            }
        }
    }

    @Synchronized
    override fun stop() {
        job?.cancel()
        job = null
        transcripts.clear()
    }

    /**
     * The transcript of the request before [requestId]; the last one when [requestId] has none yet.
     */
    @Synchronized
    override fun getPreviousTranscript(requestId: String): String? {
        val requestIds = transcripts.keys.toList()
        val index = requestIds.indexOf(requestId).takeIf { it >= 0 } ?: requestIds.size
        return requestIds.getOrNull(index - 1)?.let { transcripts[it] }
    }

    private companion object {
        const val KEPT_REQUESTS = 10
    }
}
