/*
 * Combines a volume helper and a mute helper behind one controller. Volume reads and setVolume
 * reach the volume helper through Kotlin class delegation, while mute, unMute and the two
 * capability flags are forwarded explicitly.
 */
package org.nortador.desktopapp.sound

import org.nortador.desktopapp.sound.mute.MuteStreamHelper
import org.nortador.desktopapp.sound.volume.VolumeStreamHelper

/**
 * Controls the audio streams of the application.
 * Allows mute/unmute and volume change.
 */
class AudioStreamController(
    private val volumeStreamHelper: VolumeStreamHelper,
    private val muteStreamHelper: MuteStreamHelper,
) : VolumeStreamController by volumeStreamHelper, MuteStreamController {

    override suspend fun mute() = muteStreamHelper.mute()
    override suspend fun unMute() = muteStreamHelper.unMute()
    override val isVolumeControllerAvailable: Boolean
        get() = volumeStreamHelper.isVolumeControllerAvailable
    override val isSoundOutputThroughExternalDisplay: Boolean
        get() = volumeStreamHelper.isSoundOutputThroughExternalDisplay

    fun volumeIsAtMax(): Boolean {
        // Reads the current volume through the volume helper and compares it with MAX_VOLUME using
        // Volume's equality.
        return volumeStream == MAX_VOLUME
    }
    companion object {
        /**
         * Built from the same 1f that VolumeStreamHelper returns when the native read fails.
         */
        val MAX_VOLUME = volume(1f)
    }
}
