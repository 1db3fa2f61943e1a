/*
 * Wraps the NativeVolumeController resolved from the scope in a new VolumeStreamHelper on every
 * call; the parameters holder is not used.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.sound.volume.VolumeStreamHelper
import org.nortador.native_audio_controller.NativeVolumeController

internal object VolumeStreamHelperFactory : (Scope, ParametersHolder) -> VolumeStreamHelper {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): VolumeStreamHelper =
        VolumeStreamHelper(nativeVolumeController = scope.get<NativeVolumeController>())
}
