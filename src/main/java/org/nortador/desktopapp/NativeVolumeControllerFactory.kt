/*
 * Obtains the platform volume controller from NativeSystemVolumeControllerProvider; registered as
 * a single, it is fetched once and shared by every consumer, such as VolumeStreamHelperFactory.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.native_audio_controller.NativeSystemVolumeControllerProvider
import org.nortador.native_audio_controller.NativeVolumeController

internal object NativeVolumeControllerFactory : (Scope, ParametersHolder) -> NativeVolumeController {
    override fun invoke(scope: Scope, holder: ParametersHolder): NativeVolumeController {
        return NativeSystemVolumeControllerProvider.getNativeVolumeController()
    }
}
