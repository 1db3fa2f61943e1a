/*
 * Wraps PortAudio so callers can pick an input device, build mono capture parameters from it and
 * open an input-only stream wrapped in StreamImpl. The streamParameters value is derived from
 * device, so an implementation that narrows device also changes the parameters.
 */
package org.nortador.desktopapp.ptt

import com.portaudio.DeviceInfo
import com.portaudio.PortAudio
import com.portaudio.StreamParameters

interface AudioStreamAdapter {

    // Accepts any device; findDevice decides which one is picked
    val device: IndexedValue<DeviceInfo>?
        get() = findDevice { true }

    /**
     * This is null when no device is found, and that null is passed on to openStream as the input
     * parameters.
     */
    val streamParameters: StreamParameters?
        get() = device?.let { (index, deviceInfo) ->
            StreamParameters().apply {
                // 16-bit integer samples
                sampleFormat = 8
                device = index
                channelCount = 1
                suggestedLatency = deviceInfo.defaultLowInputLatency
            }
        }

    fun openStream(
        inputStreamParameters: StreamParameters?,
        framesPerBuffer: Int,
        flags: Int = 0
    ): Stream {
        // The output parameters are null, so the stream only captures audio, always at a fixed
        // 16000 Hz sample rate.
        return PortAudio.openStream(
            inputStreamParameters,
            null,
            16000,
            framesPerBuffer,
            flags
        ).run(::StreamImpl)
    }

    fun getDeviceCount(): Int = PortAudio.getDeviceCount()

    fun hostApiTypeIdToHostApiIndex(hostApi: Int): Int =
        PortAudio.hostApiTypeIdToHostApiIndex(hostApi)

    fun getDeviceInfo(index: Int): DeviceInfo =
        PortAudio.getDeviceInfo(index)

    fun initialize() {
        // Any earlier session is ended first so that re-initializing starts fresh. A failure here,
        // such as when PortAudio was never initialized, is ignored.
        runCatching { PortAudio.terminate() }
        PortAudio.initialize()
    }

    fun terminate() {
        PortAudio.terminate()
    }
}
