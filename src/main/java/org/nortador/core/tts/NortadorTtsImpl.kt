/*
 * Implements synthesis by sending every parameter as a request header through the injected
 * service's endpoint provider, then decoding the returned text as JSON into a TtsResponse. A null
 * response or a decoding error becomes Resource.Failure.
 */
package org.nortador.core.tts

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.nortador.core.tts.model.AudioEncoding
import org.nortador.core.tts.model.Resource
import org.nortador.core.tts.model.TextFormat
import org.nortador.core.tts.model.TtsResponse

open class NortadorTtsImpl(
    private val baseUrl: String,
    private val ttsService: TtsHttpService = TtsHttpServiceImpl(baseUrl),
) : NortadorTts {
    constructor(
        ttsUrl: TtsUrl,
        ttsHttpService: TtsHttpService = TtsHttpServiceImpl(ttsUrl.url)
    ) : this(ttsUrl.url, ttsHttpService)

    /**
     * Response JSON may carry keys that TtsResponse does not declare without failing decoding.
     */
    private val jsonSerializer = Json { ignoreUnknownKeys = true }

    override suspend fun synthesize(
        authorization: String?,
        text: String,
        audioEncoding: AudioEncoding,
        pitch: Double,
        speakingRate: Double,
        format: TextFormat,
        languageTag: String?,
    ): Resource<TtsResponse> {
        // Enums are sent by name and doubles via toString, so pitch 1.0 goes out as "1.0". A
        // Bearer Authorization header is added only when the token is non-null.
        return ttsService.synthesizeEndpointProvider.get(
            mapOf(
                "audioEncoding" to audioEncoding.name,
                "pitch" to pitch.toString(),
                "speakingRate" to speakingRate.toString(),
                "text" to text,
                "format" to format.name,
                "languageCode" to (languageTag ?: "en-US"),
            ) + listOfNotNull(authorization?.let { "Authorization" to "Bearer $it" })
        )?.let {
            runCatching {
                Resource.Success(jsonSerializer.decodeFromString<TtsResponse>(it))
            }.getOrElse { Resource.Failure("Could not deserialize TTS response") }
        } ?: Resource.Failure("Received null response for synthesize")
    }
}
