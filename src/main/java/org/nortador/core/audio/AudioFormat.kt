/*
 * Describes an audio stream's sample rate, bit depth, channels, encoding, byte order and optional
 * language.
 */
package org.nortador.core.audio

import java.nio.ByteOrder

data class AudioFormat(
    val sampleRate: Int,
    val bitDepth: Int,
    val channels: Int,
    val encoding: AudioEncoding,
    val byteOrder: ByteOrder,
    val languageTag: String?
)
