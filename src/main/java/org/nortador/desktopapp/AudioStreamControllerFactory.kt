/*
 * Builds the AudioStreamController single from the volume and mute helper singles. Resolving them
 * pulls in the chain down to the native controllers: NativeVolumeController feeds
 * VolumeStreamHelper and NativeMuteController feeds MuteStreamHelper.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.sound.AudioStreamController
import org.nortador.desktopapp.sound.mute.MuteStreamHelper
import org.nortador.desktopapp.sound.volume.VolumeStreamHelper

internal object AudioStreamControllerFactory : (Scope, ParametersHolder) -> AudioStreamController {
    override fun invoke(scope: Scope, holder: ParametersHolder): AudioStreamController {
        val volumeStreamHelper = scope.get<VolumeStreamHelper>()
        val muteStreamHelper = scope.get<MuteStreamHelper>()
        return AudioStreamController(
            volumeStreamHelper = volumeStreamHelper,
            muteStreamHelper = muteStreamHelper
        )
    }
}
