package org.nortador.core.audio

fun interface SpeechSessionFactory {
    fun create(audioConfig: AudioFormat): SpeechSession
}

/**
 * What every segment of a session's audio stream carries about its session.
 */
interface SpeechSessionInfo {
    /**
     * Number of the session among those this client opened.
     */
    val ordinal: Int
    val requestId: String
    val audioFormat: AudioFormat
}

/**
 * One message of the audio stream: start, frame or end, numbered by [index].
 */
sealed interface SpeechSessionSegment : SpeechSessionInfo {
    val index: Int
}

data class StartSegment(
    override val index: Int,
    private val session: SpeechSessionInfo,
) : SpeechSessionSegment, SpeechSessionInfo by session
