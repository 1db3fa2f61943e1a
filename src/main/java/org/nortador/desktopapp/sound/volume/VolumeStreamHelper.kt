/*
 * Adapts the native volume controller to the VolumeStreamController contract. Each property read
 * queries the native controller again. The capability checks fall back to false on any thrown
 * error. The volume read logs its error and falls back to 1f, while setVolume passes the raw value
 * straight through.
 */
package org.nortador.desktopapp.sound.volume

import mu.KotlinLogging
import org.nortador.desktopapp.sound.Volume
import org.nortador.desktopapp.sound.VolumeStreamController
import org.nortador.desktopapp.sound.volume
import org.nortador.native_audio_controller.NativeVolumeController
import org.nortador.native_audio_controller.isSoundOutputThroughExternalDisplay
import org.nortador.native_audio_controller.isVolumeControllerAvailable

/**
 * Volume change helper
 */
class VolumeStreamHelper(
    private val nativeVolumeController: NativeVolumeController,
) : VolumeStreamController {

    private val logger = KotlinLogging.logger {}

    /**
     * Errors here are swallowed without logging, unlike volumeStream.
     */
    override val isVolumeControllerAvailable: Boolean
        get() = runCatching { nativeVolumeController.isVolumeControllerAvailable() }
            .getOrDefault(false)

    override val isSoundOutputThroughExternalDisplay: Boolean
        get() = runCatching { nativeVolumeController.isSoundOutputThroughExternalDisplay() }
            .getOrDefault(false)

    /**
     * On failure this reports full volume rather than throwing.
     */
    override val volumeStream: Volume
        get() = runCatching { nativeVolumeController.getSystemVolume() }
            .onFailure { logger.error("Error getting native volume", it) }
            .getOrDefault(1f)
            .let { volume(it) }

    /**
     * Not wrapped in runCatching, so native errors reach the caller.
     */
    override suspend fun setVolume(volume: Volume) {
        nativeVolumeController.setSystemVolume(volume.value)
    }
}
