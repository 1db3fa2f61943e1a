/*
 * Restricts the default adapter to WASAPI by picking only devices on the WASAPI host API and
 * attaching WASAPI host settings to the default parameters. If the host API index lookup throws,
 * the device is null and so are the parameters.
 */
package org.nortador.desktopapp.ptt

import com.portaudio.DeviceInfo
import com.portaudio.StreamParameters
import com.portaudio.WasapiParams

class WASAPIAudioStreamAdapter : AudioStreamAdapter {
    override fun getDevice(): IndexedValue<DeviceInfo>? =
        runCatching {
            // 13 is the WASAPI host API type id
            hostApiTypeIdToHostApiIndex(13)
        }.getOrNull()?.let { wasapi ->
            findDevice { it.hostApi == wasapi }
        }
    override fun getStreamParameters(): StreamParameters? =
        super.getStreamParameters()?.run {
            val wasapiParams = WasapiParams().apply {
                // exclusive mode with an explicit thread priority
                flags = 17
                threadPriority = 6
            }
            // The base device, channel and latency settings are kept, and only the host parameters
            // are added.
            hostParams = wasapiParams
            this
        }
}
