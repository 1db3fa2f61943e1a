/*
 * Normalizes the text by lowercasing and trimming it, then resolves the voice. It returns cached
 * audio for that text and voice id when the optional cache has it. Otherwise it synthesizes the
 * text through the service with a fresh access token, Base64-decodes the result and writes it to
 * the cache.
 */
package org.nortador.desktopapp.texttospeech

import java.util.Base64

import org.nortador.core.tts.NortadorTts

class TextToSpeechRepositoryImpl(
    private val service: NortadorTts,
    private val accessToken: () -> String,
    private val voice: () -> String = { DEFAULT_VOICE.id },
    private val cache: TextToSpeechCache? = null,
) : TextToSpeechRepository {

    override suspend fun get(text: String): TextToSpeechRepository.AudioData {

        // Because of lowercasing, texts that differ only in case share one cache entry and one
        // request.
        val processedText = text.lowercase().trim()

        // Blank or whitespace-only input throws IllegalStateException before any cache or network
        // work.
        check(processedText.isNotEmpty()) { "Empty" }

        // An unknown voice id falls back to DEFAULT_VOICE.
        val selectedVoice = voice.mapToVoice()

        val data = cache?.read(processedText, selectedVoice.id)

        return when {
            data != null -> {
                logger.debug { "Retrieved TTS from cache, text: '$processedText'" }
                TextToSpeechRepository.AudioData(data)
            }
            else -> {
                val response = service.synthesize(accessToken(), processedText, selectedVoice)

                check(!response.isFailure) { "Failed to retrieve TTS, message: '${response.message}', text: '$processedText'" }

                val audio = checkNotNull(response.data?.audioContent) { "Failed to retrieve tts for $processedText, audio content null" }

                check(audio.isNotEmpty()) { "Failed to retrieve TTS, audio content empty, text '$processedText'" }

                logger.debug { "Retrieved TTS from network, text: '$processedText'" }

                // The cache holds decoded bytes, so cache hits skip decoding.
                Base64.getDecoder().decode(audio).also {
                    cache?.write(processedText, selectedVoice.id, it)
                }.let(TextToSpeechRepository::AudioData)
            }
        }
    }
}
