/*
 * Stand-in for PortAudio's Java binding (com.portaudio), which no package registry serves.
 * It offers the members the push-to-talk code calls, for input only, on javax.sound:
 * - every capture line that takes 16-bit mono PCM is a device, named after its mixer;
 * - when the system property `portaudio.wav` (or the variable PORTAUDIO_WAV) names a 16 kHz,
 *   16-bit mono WAV file, device 0 is "Nortador WAV <file>": it stands in for the dongle's
 *   microphone and delivers the file's samples at the pace a microphone would.
 * There are no host APIs (WASAPI and others): hostApiTypeIdToHostApiIndex throws.
 */
package com.portaudio

import java.io.File
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine

class DeviceInfo(
    @JvmField val name: String?,
    @JvmField val hostApi: Int = 0,
    @JvmField val maxInputChannels: Int = 1,
    @JvmField val defaultLowInputLatency: Double = 0.01,
    @JvmField val defaultSampleRate: Double = 16000.0,
)

class StreamParameters {
    @JvmField var device: Int = 0
    @JvmField var channelCount: Int = 1
    @JvmField var sampleFormat: Int = 8
    @JvmField var suggestedLatency: Double = 0.0
    @JvmField var hostParams: Any? = null
}

class WasapiParams {
    @JvmField var flags: Int = 0
    @JvmField var threadPriority: Int = 0
}

interface BlockingStream {
    val readAvailable: Int
    fun read(buffer: ShortArray, frames: Int): Boolean
    fun start()
    fun stop()
    fun close()
}

object PortAudio {
    private sealed interface Source
    private class WavSource(val file: File) : Source
    private class LineSource(val mixer: Mixer.Info) : Source

    private var sources: List<Pair<String, Source>> = emptyList()

    @JvmStatic
    fun initialize() {
        val wav = (System.getProperty("portaudio.wav") ?: System.getenv("PORTAUDIO_WAV"))?.let(::File)
        val lineInfo = DataLine.Info(TargetDataLine::class.java, format(16000f))
        val lines = AudioSystem.getMixerInfo()
            .filter { runCatching { AudioSystem.getMixer(it).isLineSupported(lineInfo) }.getOrDefault(false) }
            .map { it.name to LineSource(it) }
        sources = listOfNotNull(wav?.let { "Nortador WAV ${it.name}" to WavSource(it) }) + lines
    }

    @JvmStatic
    fun terminate() {
        sources = emptyList()
    }

    @JvmStatic
    fun getDeviceCount(): Int = sources.size

    @JvmStatic
    fun getDeviceInfo(index: Int): DeviceInfo = DeviceInfo(sources[index].first)

    @JvmStatic
    fun hostApiTypeIdToHostApiIndex(hostApiTypeId: Int): Int =
        throw IllegalStateException("Host API $hostApiTypeId is not available")

    @JvmStatic
    fun openStream(
        input: StreamParameters?,
        output: StreamParameters?,
        sampleRate: Int,
        framesPerBuffer: Int,
        flags: Int,
    ): BlockingStream {
        requireNotNull(input) { "Only input streams are supported" }
        return when (val source = sources[input.device].second) {
            is WavSource -> WavStream(source.file, sampleRate)
            is LineSource -> LineStream(AudioSystem.getTargetDataLine(format(sampleRate.toFloat()), source.mixer), sampleRate, framesPerBuffer)
        }
    }

    private fun format(rate: Float) = AudioFormat(rate, 16, 1, true, false)

    private fun ByteArray.toShorts(buffer: ShortArray, count: Int) {
        for (i in 0 until count) buffer[i] = ((this[2 * i].toInt() and 0xFF) or (this[2 * i + 1].toInt() shl 8)).toShort()
    }

    private class LineStream(val line: TargetDataLine, rate: Int, framesPerBuffer: Int) : BlockingStream {
        init {
            line.open(format(rate.toFloat()), framesPerBuffer * 2 * 4)
        }

        override val readAvailable: Int get() = line.available() / 2
        override fun read(buffer: ShortArray, frames: Int): Boolean {
            val bytes = ByteArray(frames * 2)
            var read = 0
            while (read < bytes.size) read += line.read(bytes, read, bytes.size - read)
            bytes.toShorts(buffer, frames)
            return false
        }
        override fun start() = line.start()
        override fun stop() = line.stop()
        override fun close() = line.close()
    }

    private class WavStream(file: File, private val rate: Int) : BlockingStream {
        private val samples: ShortArray = AudioSystem.getAudioInputStream(file).use { wav ->
            require(wav.format.sampleRate.toInt() == rate && wav.format.channels == 1 && wav.format.sampleSizeInBits == 16) {
                "The WAV file must be ${rate} Hz, 16-bit mono: ${wav.format}"
            }
            val bytes = AudioSystem.getAudioInputStream(format(rate.toFloat()), wav).readAllBytes()
            ShortArray(bytes.size / 2).also { bytes.toShorts(it, it.size) }
        }
        private var startedAt = 0L
        private var position = 0

        override val readAvailable: Int
            get() {
                if (startedAt == 0L) return 0
                val elapsed = ((System.nanoTime() - startedAt) / 1_000_000_000.0 * rate).toInt()
                return minOf(elapsed, samples.size) - position
            }

        override fun read(buffer: ShortArray, frames: Int): Boolean {
            val count = minOf(frames, samples.size - position)
            samples.copyInto(buffer, 0, position, position + count)
            position += count
            return false
        }
        override fun start() {
            startedAt = System.nanoTime()
        }
        override fun stop() = Unit
        override fun close() = Unit
    }
}
