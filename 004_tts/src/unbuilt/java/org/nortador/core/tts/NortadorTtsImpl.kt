/*
 * Calls the TTS service's synthesize and voices endpoints and turns each reply into a Resource.
 * Both methods build a string map, pass it to an endpoint provider from the injected
 * TtsHttpService, return Failure when the reply is null, and decode the text with one shared Json
 * instance. Any error while decoding also becomes Failure.
 */
package org.nortador.core.tts

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.nortador.core.tts.model.AudioEncoding
import org.nortador.core.tts.model.Resource
import org.nortador.core.tts.model.TextFormat
import org.nortador.core.tts.model.TtsResponse
import org.nortador.core.tts.model.Voice
import org.nortador.core.tts.model.VoicesResponse

open class NortadorTtsImpl(
  private val ttsUrl: TtsUrl,
  private val ttsHttpService: TtsHttpService = TtsHttpServiceImpl(ttsUrl)
) : NortadorTts {

  /**
   * Uses the default Json settings, so a key in the reply with no matching property makes decoding
   * throw, which ends in Failure.
   */
  private val jsonSerializer = Json {}

  override suspend fun synthesize(
    accessToken: String,
    text: String,
    voice: Voice,
    audioEncoding: AudioEncoding,
    pitch: Double,
    speakingRate: Double,
    format: TextFormat,
    languageCode: String
  ): Resource<TtsResponse> {

    // Every value is sent as a string, so pitch 1.0 becomes "1.0". With the default service, these
    // pairs, the bearer token included, go out as request headers.
    val params = mapOf(
      "audioEncoding" to audioEncoding.name,
      "pitch" to pitch.toString(),
      "speakingRate" to speakingRate.toString(),
      "text" to text,
      "format" to format.name,
      "languageCode" to languageCode,
      "voice" to voice.id,
      "Authorization" to "Bearer $accessToken"
    )

    val json = ttsHttpService.getSynthesizeEndpointProvider()
      .get(params)
      ?: return Resource.Failure("Received null response for synthesize")

    return try {
      Resource.Success(jsonSerializer.decodeFromString<TtsResponse>(json))
    } catch (t: Throwable) {
      Resource.Failure("Could not deserialize TTS response")
    }
  }

  override suspend fun voices(accessToken: String): Resource<VoicesResponse> {
    val params = mapOf(
      "Authorization" to "Bearer $accessToken"
    )
    val json = ttsHttpService.getVoicesEndpointProvider()
      .get(params)
      ?: return Resource.Failure("Received null response for voices")

    return try {
      Resource.Success(jsonSerializer.decodeFromString<VoicesResponse>(json))
    } catch (t: Throwable) {
      Resource.Failure("Could not parse voices response")
    }
  }
}
