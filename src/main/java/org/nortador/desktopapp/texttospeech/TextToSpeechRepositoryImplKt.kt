/*
 * Resolves a voice id supplier to a Voice, logging an error and using DEFAULT_VOICE when no voice
 * matches or the supplier throws.
 */
package org.nortador.desktopapp.texttospeech

import mu.KotlinLogging
import org.nortador.core.tts.model.Voice

private val logger = KotlinLogging.logger {}

val DEFAULT_VOICE = Voice.GoogleWavenetF

fun (() -> String).mapToVoice(): Voice = try {
    val voiceId = invoke()
    Voice.values().first { it.id == voiceId }
} catch (t: Throwable) {
    logger.error { "Defaulting to '${DEFAULT_VOICE.id}'" }
    DEFAULT_VOICE
}
