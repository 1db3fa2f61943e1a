/*
 * Wraps PortAudio for mono input from the first device whose name matches ORIGIN_SOURCE_NAME;
 * device feeds streamParameters, which callers pass to openStream.
 */
package org.nortador.desktopapp.ptt

import com.portaudio.DeviceInfo
import com.portaudio.PortAudio
import com.portaudio.StreamParameters

interface AudioStreamAdapter {
    /**
     * Output parameters are null, so the stream is input-only at ORIGIN_SAMPLE_RATE.
     */
    fun openStream(
        inputStreamParameters: StreamParameters?,
        framesPerBuffer: Int,
        flags: Int = 0
    ): Stream =
        StreamImpl(
            PortAudio.openStream(
                inputStreamParameters,
                null,
                ORIGIN_SAMPLE_RATE,
                framesPerBuffer,
                flags
            )
        )

    val deviceCount get() = PortAudio.getDeviceCount()
    fun hostApiTypeIdToHostApiIndex(hostApi: Int) = PortAudio.hostApiTypeIdToHostApiIndex(hostApi)
    fun getDeviceInfo(index: Int): DeviceInfo = PortAudio.getDeviceInfo(index)

    fun initialize() {
        // Terminating first lets initialize run again after an earlier session; a failure here,
        // such as when nothing was initialized, is ignored.
        runCatching { PortAudio.terminate() }
        PortAudio.initialize()
    }

    fun terminate() {
        PortAudio.terminate()
    }

    val streamParameters: StreamParameters?
        get() {
            // Null when no device name matches, so callers get no parameters.
            val device = device ?: return null
            return StreamParameters().apply {
                // 16-bit integer samples
                sampleFormat = 8
                this.device = device.index
                channelCount = 1
                suggestedLatency = device.value.defaultLowInputLatency
            }
        }

    val device: IndexedValue<DeviceInfo>? get() = findDevice { it.isOrigin() }
}
