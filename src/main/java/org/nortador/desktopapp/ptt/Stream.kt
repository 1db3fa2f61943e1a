package org.nortador.desktopapp.ptt

import com.portaudio.BlockingStream

/**
 * A recording stream of 16-bit samples.
 */
interface Stream {
    /**
     * Samples that can be read without blocking.
     */
    val readAvailable: Int

    fun read(buffer: ShortArray, frames: Int)
    fun start()
    fun stop()
    fun close()
}

class StreamImpl(private val stream: BlockingStream) : Stream {
    override val readAvailable: Int get() = stream.readAvailable
    override fun read(buffer: ShortArray, frames: Int) {
        stream.read(buffer, frames)
    }
    override fun start() = stream.start()
    override fun stop() = stream.stop()
    override fun close() = stream.close()
}
