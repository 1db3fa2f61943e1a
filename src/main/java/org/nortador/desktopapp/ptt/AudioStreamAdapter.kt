package org.nortador.desktopapp.ptt

import com.portaudio.DeviceInfo
import com.portaudio.PortAudio
import com.portaudio.StreamParameters
import kotlin.collections.IndexedValue
import kotlinx.coroutines.CancellationException
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * Default members call PortAudio directly, so an implementation overrides only what differs.
 */
interface AudioStreamAdapter {
    fun getDevice(): IndexedValue<DeviceInfo>? = findDevice { it.isOrigin() }

    /**
     * Returns null when no device matches, so a missing microphone must be handled.
     */
    fun getStreamParameters(): StreamParameters? {
        val (index, deviceInfo) = getDevice() ?: return null
        return StreamParameters().apply {
            // 16-bit integer samples
            sampleFormat = 8
            device = index
            channelCount = 1
            suggestedLatency = deviceInfo.defaultLowInputLatency
        }
    }

    /**
     * Input-only stream at fixed 16000 Hz; 16-bit mono gives 32000 bytes per second.
     */
    fun openStream(
        inputStreamParameters: StreamParameters?,
        framesPerBuffer: Int,
        flags: Int = 0
    ): Stream =
        PortAudio.openStream(
            inputStreamParameters,
            null,
            16000,
            framesPerBuffer,
            flags
        ).let(::StreamImpl)


    /**
     * Opens the recording stream with frames of 1600 samples (100 ms) on the recording device,
     * looking for the devices again when none is known, starts it and hands it to
     * [onStreamReceived]. The stream is stopped and closed when the callback returns or fails; a
     * failure other than cancellation (the session was closed, the device went away) ends the
     * stream quietly.
     */
    suspend fun start(onStreamReceived: suspend (Stream) -> Unit) {
        val parameters = getStreamParameters() ?: initialize().let { getStreamParameters() }
        val stream = openStream(parameters ?: error("No recording device"), ORIGIN_FRAMES_PER_BUFFER)
        try {
            stream.start()
            onStreamReceived(stream)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logger.info { "Audio stream ended: $t" }
        } finally {
            runCatching { stream.stop() }
            runCatching { stream.close() }
        }
    }

    /**
     * Looks for the recording devices again, so that the next stream opens on a dongle that was
     * plugged back in.
     */
    fun startStreaming() = initialize()

    fun getDeviceCount(): Int = PortAudio.getDeviceCount()
    fun hostApiTypeIdToHostApiIndex(hostApi: Int): Int = PortAudio.hostApiTypeIdToHostApiIndex(hostApi)
    fun getDeviceInfo(index: Int): DeviceInfo = PortAudio.getDeviceInfo(index)
    /**
     * Terminates first so repeated initialization starts fresh; a failure there is ignored.
     */
    fun initialize() {
        runCatching {
            PortAudio.terminate()
        }
        PortAudio.initialize()
    }

    fun terminate() {
        PortAudio.terminate()
    }
}
