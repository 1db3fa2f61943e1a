/*
 * Picks an audio device served by the WASAPI host API and adds WASAPI host settings to the stream
 * parameters inherited from AudioStreamAdapter.
 */
package org.nortador.desktopapp.ptt

import com.portaudio.DeviceInfo
import com.portaudio.StreamParameters
import com.portaudio.WasapiParams
import kotlin.collections.IndexedValue

class WASAPIAudioStreamAdapter : AudioStreamAdapter {
    override val device: IndexedValue<DeviceInfo>?
        get() {
            // 13 is the PortAudio host API type id of WASAPI
            val wasapi = runCatching {
                // Any exception from the lookup becomes null, so device returns null rather than
                // throwing.
                hostApiTypeIdToHostApiIndex(13)
            }.getOrNull()

            wasapi?.let {
                return findDevice {
                    isOrigin && hostApi == wasapi
                }
            }
            return null
        }

    override val streamParameters: StreamParameters?
        get() {
            // A null inherited value passes through unchanged. Otherwise the same object gets its
            // host parameters set and is returned.
            return super.streamParameters?.also { param ->
                val wasapiParam = WasapiParams().also {
                    it.flags = 0x11
                    it.threadPriority = 0x6
                }
                param.hostParams = wasapiParam
            }
        }
}
