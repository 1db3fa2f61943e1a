package org.nortador.desktopapp.texttospeech

/**
 * A type that plays text-to-speech.
 */
interface TextToSpeechPlayer {

    /**
     * Determines if the [TextToSpeechPlayer] is playing audio.
     */
    val isPlaying: Boolean

    /**
     * Generate a TTS from the provided [text] and play it.
     *
     * @param text The text that will be spoken.
     */
    suspend fun play(text: String)

    /**
     * Stops playing the current TTS.
     */
    suspend fun interrupt()
}
