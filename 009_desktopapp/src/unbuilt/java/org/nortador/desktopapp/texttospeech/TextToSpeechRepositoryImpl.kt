/*
 * Produces speech audio for a text by normalizing it, returning cached bytes for that text and
 * language tag when present, and otherwise asking the synthesis service, decoding its Base64
 * payload and caching the result. The token and language tag are read fresh on every call.
 */
package org.nortador.desktopapp.texttospeech

import java.util.Base64

import org.nortador.core.tts.NortadorTts

class TextToSpeechRepositoryImpl(
    private val service: NortadorTts,
    private val accessToken: () -> String,
    private val languageTag: () -> String,
    private val cache: TextToSpeechCache? = null
) : TextToSpeechRepository {

    override suspend fun get(text: String): TextToSpeechRepository.AudioData {
        // Lowercasing and trimming make "  Hello " and "hello" share one cache entry and one
        // request.
        val processed = text
            .lowercase()
            .trim()

        // Whitespace-only text fails here before any cache or network access.
        check(processed.isNotEmpty()) { "Empty" }

        val languageTag = languageTag()

        val cachedAudioData = cache?.read(
            text = processed,
            languageTag = languageTag,
        )

        return if (cachedAudioData != null) {
            logger.debug { "Retrieved TTS from cache, text: '$processed'" }
            TextToSpeechRepository.AudioData(cachedAudioData)
        } else {
            val response = service.synthesize(
                token = accessToken(),
                text = processed,
                languageTag = languageTag,
            )

            // A failed response, null content or empty content each throw, so nothing gets cached.
            if (response.isFailure()) {
                error("Failed to retrieve TTS, message: '${response.message}', text: '$processed'")
            }

            val audioContent =
                response.data?.audioContent ?: error("Failed to retrieve tts for $processed, audio content null")

            if (audioContent.isEmpty()) {
                error("Failed to retrieve TTS, audio content empty, text '$processed'")
            }

            logger.debug { "Retrieved TTS from network, text: '$processed'" }

            // The decoded raw bytes are what get cached and returned.
            val audioData = Base64.getDecoder().decode(audioContent)

            cache?.write(
                text = processed,
                languageTag = languageTag,
                audioData = audioData,
            )

            TextToSpeechRepository.AudioData(audioData)
        }
    }
}
