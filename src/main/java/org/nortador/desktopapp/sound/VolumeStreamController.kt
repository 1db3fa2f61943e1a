/*
 * Contract for reading and setting system volume and checking output capabilities.
 */
package org.nortador.desktopapp.sound

interface VolumeStreamController {
    val isVolumeControllerAvailable: Boolean
    val isSoundOutputThroughExternalDisplay: Boolean
    val volumeStream: Volume
    suspend fun setVolume(volume: Volume)
}
