/*
 * Turns text into audio bytes, first checking an optional cache and otherwise calling the
 * NortadorTts service. The text is lowercased and trimmed, and that form plus the voice id keys
 * both the cache read and the cache write. Service audio is Base64-decoded and then stored, so
 * later requests for the same text and voice can be served from the cache.
 */
package org.nortador.desktopapp.texttospeech

import java.util.Base64

import org.nortador.core.tts.NortadorTts

class TextToSpeechRepositoryImpl(
	private val service: NortadorTts,
	private val accessToken: () -> String,
	private val voice: () -> String = { "en-US-Neural2-A" },
	private val languageTag: () -> String,
	private val cache: TextToSpeechCache? = null
) : TextToSpeechRepository {
    override suspend fun get(text: String): TextToSpeechRepository.AudioData {
        // Normalizing here means "Hi " and "hi" share one cache entry and are sent to the service
        // identically.
        val trimmedLower = text.lowercase().trim()
        if (trimmedLower.isEmpty()) {
            error("Empty")
        }
        val voiceObj = mapToVoice(voice)
        val cachedData = cache?.read(trimmedLower, voiceObj.id)
        if (cachedData != null) {
            logger.debug { "Using $trimmedLower data from cache." }
            return TextToSpeechRepository.AudioData(cachedData)
        }
        val result =
            service.synthesize(
                accessToken(),
                trimmedLower,
                voiceObj,
                languageTag = languageTag(),
            )
        // This check and the two below throw IllegalStateException, so callers never receive empty
        // or partial AudioData.
        if (result.isFailure) {
            error("Failed to retrieve TTS, message: '${result.message}', text: '$trimmedLower'")
        }
        val audioContent = result.data?.audioContent
        if (audioContent == null) {
            error("Failed to retrieve tts for $trimmedLower, audio content null")
        }
        if (audioContent.isEmpty()) {
            error("Failed to retrieve TTS, audio content empty, text '$trimmedLower'")
        }
        logger.debug { "Using $trimmedLower data from service." }
        val data = Base64.getDecoder().decode(audioContent)
        // The cache is written only after decoding succeeds, so it holds raw audio bytes rather
        // than Base64 text.
        cache?.write(trimmedLower, voiceObj.id, data)
        return TextToSpeechRepository.AudioData(data)
    }
}
