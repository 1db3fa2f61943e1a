/*
 * Holds audio framing constants and a helper that packs 16-bit samples into little-endian bytes.
 */
package org.nortador.desktopapp.ptt

import java.nio.ByteBuffer
import java.nio.ByteOrder

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
private const val FRAME_SIZE = 1600 // PortAudio provides 1600 frames per buffer.
private const val PA_FRAMES_PER_BUFFER = 1600
private const val FRAME_DURATION = 0.1// Speech segments to process (100ms)


private fun ShortArray.toLittleEndianByteArray(): ByteArray {
    // Two bytes per sample, low byte first; for example, a 1600-sample buffer becomes 3200 bytes.
    val byteBuffer = ByteBuffer.allocate(this.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (value in this) {
        byteBuffer.putShort(value)
    }
    return byteBuffer.array()
}
