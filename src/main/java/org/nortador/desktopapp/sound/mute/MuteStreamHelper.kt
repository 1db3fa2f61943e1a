package org.nortador.desktopapp.sound.mute

import org.nortador.desktopapp.sound.MuteStreamController
import org.nortador.native_audio_controller.NativeMuteController

/**
 * Mutes and unmutes the system output through the native controller.
 */
class MuteStreamHelper(
    private val nativeMuteController: NativeMuteController,
) : MuteStreamController {
    override suspend fun mute() = nativeMuteController.mute()
    override suspend fun unMute() = nativeMuteController.unmute()
}
