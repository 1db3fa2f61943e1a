/*
 * Builds an AudioStreamController from the volume and mute stream helpers it resolves out of the
 * given scope, and ignores the parameters holder.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.sound.AudioStreamController
import org.nortador.desktopapp.sound.mute.MuteStreamHelper
import org.nortador.desktopapp.sound.volume.VolumeStreamHelper

internal object AudioStreamControllerFactory : (Scope, ParametersHolder) -> AudioStreamController {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): AudioStreamController {
        // Both helpers must already be resolvable in this scope, or the scope lookup throws before
        // any controller is built.
        return AudioStreamController(
            volumeStreamHelper = scope.get<VolumeStreamHelper>(),
            muteStreamHelper = scope.get<MuteStreamHelper>()
        )
    }
}
