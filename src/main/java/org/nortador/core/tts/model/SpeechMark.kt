/*
 * Serializable speech mark carrying a time, type, start, end and string value.
 */
package org.nortador.core.tts.model

import kotlinx.serialization.Serializable

@Serializable
data class SpeechMark(
    val time: Int,
    val type: SpeechMarkType,
    val start: Int,
    val end: Int,
    val value: String
)
