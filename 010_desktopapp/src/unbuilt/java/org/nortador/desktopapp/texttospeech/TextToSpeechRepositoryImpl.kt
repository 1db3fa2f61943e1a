/*
 * Turns text into decoded audio bytes. The text is lowercased and trimmed, and a cached copy keyed
 * by text and voice id is returned when one exists. Otherwise the speech service is called, and
 * its Base64 audio is decoded, written to the cache and returned. Blank text, a failed response,
 * or null or empty audio throws IllegalStateException. Token, voice and language tag are read from
 * their lambdas on each call.
 */
package org.nortador.desktopapp.texttospeech

import java.util.Base64

import org.nortador.core.tts.NortadorTts

class TextToSpeechRepositoryImpl(
    private val service: NortadorTts,
    private val accessToken: () -> String,
    private val voice: () -> String = { DEFAULT_VOICE.id },
    private val languageTag: () -> String,
    private val cache: TextToSpeechCache? = null
) : TextToSpeechRepository {

    override suspend fun get(text: String): AudioData {
        // Normalising first means "Hello " and "hello" share one cache entry and one request.
        val cleanText = text.lowercase().trim()

        if (cleanText.isEmpty()) {
            error("Empty")
        }

        // An unknown voice id falls back to DEFAULT_VOICE instead of failing, and the resolved id
        // is the cache key.
        val voice = voice.mapToVoice()

        cache?.read(
            text = cleanText,
            voice = voice.id
        )?.let {
            logger.debug { "Retrieved TTS from cache, text: '$cleanText'" }
            return AudioData(it)
        }

        val response = service.synthesize(
            accessToken = accessToken(),
            text = cleanText,
            voice = voice,
            languageCodeTag = languageTag()
        )

        if (response.isFailure) {
            error("Failed to retrieve TTS, message: '${response.message}', text: '$cleanText'")
        }

        val audioContent = response.data?.audioContent
            ?: error("Failed to retrieve tts for $cleanText, audio content null")

        if (audioContent.isEmpty()) {
            error("Failed to retrieve TTS, audio content empty, text '$cleanText'")
        }

        logger.debug { "Retrieved TTS from network, text: '$cleanText'" }

        // The cache holds decoded bytes, so a cache hit skips decoding.
        return Base64.getDecoder().decode(audioContent).also {
            cache?.write(
                text = cleanText,
                voice = voice.id,
                data = it
            )
        }.let { AudioData(it) }
    }
}
