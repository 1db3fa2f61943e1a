package org.nortador.core.tts.model

import kotlinx.serialization.Serializable

/**
 * The response body of a text-to-speech request.
 *
 * @property success Whether the request was handled successfully.
 * @property message Optional message.
 * @property audioContent Encoded audio content string, if any.
 * @property speechMarks List of speech mark timings if available.
 * @property startDelayMs Optional start delay in milliseconds.
 * @property endDelayMs Optional end delay in milliseconds.
 */
@Serializable
data class TtsResponse(
    val success: Boolean,
    val message: String? = null,
    val audioContent: String? = null,
    val speechMarks: List<SpeechMark>? = null,
    val startDelayMs: Long? = null,
    val endDelayMs: Long? = null,
)
