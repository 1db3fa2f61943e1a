package org.nortador.desktopapp.service

/**
 * Keeps the user's transcripts while logged in, so that a command can be looked up by its request.
 */
interface TranscriptionService {
    fun start()
    fun stop()
    fun getPreviousTranscript(requestId: String): String?
}
