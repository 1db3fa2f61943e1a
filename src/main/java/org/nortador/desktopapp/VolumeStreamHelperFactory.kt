/*
 * Builds the VolumeStreamHelper single around the NativeVolumeController single, so it drives the
 * same native controller instance that any other resolver of that type gets.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.sound.volume.VolumeStreamHelper
import org.nortador.native_audio_controller.NativeVolumeController

internal object VolumeStreamHelperFactory : (Scope, ParametersHolder) -> VolumeStreamHelper {
    override fun invoke(scope: Scope, holder: ParametersHolder): VolumeStreamHelper {
        val nativeVolumeController = scope.get<NativeVolumeController>()
        return VolumeStreamHelper(
            nativeVolumeController = nativeVolumeController
        )
    }
}
