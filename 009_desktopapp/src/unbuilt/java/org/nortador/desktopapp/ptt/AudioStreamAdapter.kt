package org.nortador.desktopapp.ptt

import com.portaudio.DeviceInfo
import com.portaudio.PortAudio
import com.portaudio.StreamParameters
import kotlin.collections.IndexedValue

/**
 * Default members call PortAudio directly, so an implementation overrides only what differs.
 */
interface AudioStreamAdapter {
    fun getDevice(): IndexedValue<DeviceInfo>? = findDevice { isOrigin() }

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
