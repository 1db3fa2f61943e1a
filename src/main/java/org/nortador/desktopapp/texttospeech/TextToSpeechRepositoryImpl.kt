/*
 * Turns a phrase into audio bytes, first checking an optional cache and otherwise calling the
 * NortadorTts synthesis service. The access token and language tag are fetched through lambdas on
 * each call. Network responses are checked for failure and empty content, then Base64-decoded,
 * cached under the normalized text and language tag, and returned.
 */
package org.nortador.desktopapp.texttospeech

import mu.KotlinLogging
import java.util.Base64

import org.nortador.core.tts.NortadorTts

private val logger = KotlinLogging.logger {}

class TextToSpeechRepositoryImpl(
  private val service: NortadorTts,
  private val accessToken: () -> String?,
  private val languageTag: () -> String?,
  private val cache: TextToSpeechCache? = null
) : TextToSpeechRepository {

  override suspend fun get(text: String): TextToSpeechRepository.AudioData {
    // Normalizing lets " Hello" and "hello" share one cache entry and one request.
    val normalized = text.lowercase().trim()

    // Whitespace-only input becomes empty here and throws IllegalStateException.
    check(normalized.isNotEmpty()) { "Empty" }

    val languageTag = languageTag()
    cache?.read(normalized, languageTag)?.let {
      logger.debug { "Retrieved TTS from cache, text: '$normalized'" }

      return TextToSpeechRepository.AudioData(it)
    }

    // Typographic apostrophes are sent as plain ones
    val requestText = normalized.replace('’', '\'')

    val response = service.synthesize(
      authorization = accessToken(),
      text = requestText,
      languageTag = languageTag
    )
    check(!response.isFailure) {
      "Failed to retrieve TTS, message: '${response.message}', text: '$normalized'"
    }

    val content = response.data
      ?.audioContent
      ?: error("Failed to retrieve tts for $normalized, audio content null")

    check(content.isNotEmpty()) { "Failed to retrieve TTS, audio content empty, text '$normalized'" }
    logger.debug { "Retrieved TTS from network, text: '$normalized'" }

    // Invalid Base64 makes decode throw IllegalArgumentException before anything is written to the
    // cache.
    val data = Base64.getDecoder().decode(content)
    cache?.write(normalized, languageTag, data)

    return TextToSpeechRepository.AudioData(data)
  }
}
