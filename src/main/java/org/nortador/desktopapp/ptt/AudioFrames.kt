package org.nortador.desktopapp.ptt

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The remote fills audio it lost over the air with zero samples. With filtering on, those are
 * dropped; a frame that held nothing else becomes the single sample 0, which counts as silence.
 */
fun ShortArray.cleanBuffer(enableRcuAudioFiltering: Boolean): ShortArray {
    if (!enableRcuAudioFiltering) return this
    return filter { it != 0.toShort() }.toShortArray().takeIf { it.isNotEmpty() } ?: shortArrayOf(0)
}

/**
 * Two bytes per sample, so a 1600-sample frame becomes 3200 little-endian bytes.
 */
fun ShortArray.toLittleEndianByteArray(): ByteArray {
    val buffer = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN)
    forEach { buffer.putShort(it) }
    return buffer.array()
}

/**
 * The recorded audio was (almost) all silence: the microphone gave nothing.
 */
class SilenceDetectedException(message: String) : Exception(message)
