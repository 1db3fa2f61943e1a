/*
 * Combines mute and volume control behind one object by forwarding each call and state flow to the
 * mute helper or the volume helper. All volume state lives in the volume helper's flows, and this
 * class keeps none of its own.
 */
package org.nortador.desktopapp.sound

import kotlinx.coroutines.flow.StateFlow
import org.nortador.desktopapp.sound.mute.MuteStreamHelper
import org.nortador.desktopapp.sound.volume.VolumeStreamHelper

internal class AudioStreamController(
    private val volumeStreamHelper: VolumeStreamHelper,
    private val muteStreamHelper: MuteStreamHelper,
) : MuteStreamController, VolumeStreamController {
    override suspend fun mute() = muteStreamHelper.mute()
    override suspend fun unMute() = muteStreamHelper.unMute()

    override val isSoundOutputThroughExternalDisplay: StateFlow<Boolean>
        get() = volumeStreamHelper.isSoundOutputThroughExternalDisplay
    override val isVolumeControllerAvailable: StateFlow<Boolean>
        get() = volumeStreamHelper.isVolumeControllerAvailable
    override val volumeStream: StateFlow<Volume>
        get() = volumeStreamHelper.volumeStream

    override suspend fun setVolume(volume: Volume) = volumeStreamHelper.setVolume(volume)

    /**
     * Reads the volume flow's current value once and compares it with MAX_VOLUME using equals.
     */
    fun volumeIsAtMax(): Boolean {
        return volumeStreamHelper.volumeStream.value == MAX_VOLUME
    }

    companion object {
        val MAX_VOLUME = volume(1f)
    }
}
