package org.nortador.desktopapp.texttospeech

/**
 * Life of one playable: Ready, then Playing, then Completed, or Interrupting and Interrupted.
 */
sealed interface TextToSpeechPlayableState {
    sealed interface Active : TextToSpeechPlayableState
    sealed interface Finished : TextToSpeechPlayableState
    interface Ready : TextToSpeechPlayableState
    interface Playing : Active
    interface Interrupting : Active
    interface Interrupted : Finished
    interface Completed : Finished
}

interface TextToSpeechPlayableFactory {
    suspend fun get(text: String): TextToSpeechPlayable
}

interface TextToSpeechCache {
    fun read(text: String, languageTag: String?): ByteArray?
    fun write(text: String, languageTag: String?, data: ByteArray)
}
