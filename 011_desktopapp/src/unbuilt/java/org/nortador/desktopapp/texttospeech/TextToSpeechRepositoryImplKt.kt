/*
 * Resolves a supplied voice id to a matching Voice, logging and using DEFAULT_VOICE when none
 * matches or the supplier throws.
 */
@file:JvmName("TextToSpeechRepositoryImplKt")

package org.nortador.desktopapp.texttospeech

import org.nortador.core.tts.model.Voice

val DEFAULT_VOICE = Voice.GoogleWavenetF

fun (() -> String).mapToVoice() = runCatching {
    invoke().let { voiceID -> Voice.values().first { it.id == voiceID } }
}.onFailure { logger.error { "Defaulting to '${DEFAULT_VOICE.id}'" } }
    .getOrDefault(DEFAULT_VOICE)
