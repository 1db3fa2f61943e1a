/*
 * Declares the suspend contract for turning text into speech, returning a Resource that holds
 * either a TtsResponse or a failure.
 */
package org.nortador.core.tts

import org.nortador.core.tts.model.AudioEncoding
import org.nortador.core.tts.model.Resource
import org.nortador.core.tts.model.TextFormat
import org.nortador.core.tts.model.TtsResponse

interface NortadorTts {

    /**
     * The implementation sends en-US even when languageTag is passed explicitly as null.
     */
    suspend fun synthesize(
        authorization: String?,
        text: String,
        audioEncoding: AudioEncoding = AudioEncoding.LINEAR16,
        pitch: Double = 1.0,
        speakingRate: Double = 1.0,
        format: TextFormat = TextFormat.TEXT,
        languageTag: String? = "en-US",
    ): Resource<TtsResponse>
}
