/*
 * Defines frame sizing for 16 kHz capture and converts samples to bytes.
 */
package org.nortador.desktopapp.ptt

import java.nio.ByteBuffer
import java.nio.ByteOrder

import mu.KotlinLogging

private const val FRAME_DURATION = 0.1
private const val FRAME_SIZE = 1600 // 0.1s at 16kHz
private const val PA_FRAMES_PER_BUFFER = FRAME_SIZE
private val logger = KotlinLogging.logger { }

private fun ShortArray.toLittleEndianByteArray(): ByteArray {
    // Two bytes per sample, low byte first: 1600 samples give 3200 bytes.
    val buffer = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN)
    forEach { buffer.putShort(it) }
    return buffer.array()
}
