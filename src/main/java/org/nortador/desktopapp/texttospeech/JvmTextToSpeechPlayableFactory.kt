/*
 * Fetches the text's audio from the repository and wraps those bytes in a new JVM playable.
 */
package org.nortador.desktopapp.texttospeech

class JvmTextToSpeechPlayableFactory(private val repository: TextToSpeechRepository) :
    TextToSpeechPlayableFactory {
    override suspend fun get(text: String): TextToSpeechPlayable =
        JvmTextToSpeechPlayable(text, repository.get(text).data)
}
