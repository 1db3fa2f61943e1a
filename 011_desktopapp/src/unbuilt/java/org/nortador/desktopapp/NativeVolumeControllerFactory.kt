/*
 * Returns the volume controller held by NativeSystemVolumeControllerProvider for every host OS,
 * ignoring both the scope and the parameters; unlike mute, there is no per-OS choice.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.native_audio_controller.NativeSystemVolumeControllerProvider
import org.nortador.native_audio_controller.NativeVolumeController

internal object NativeVolumeControllerFactory: (Scope, ParametersHolder) -> NativeVolumeController {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): NativeVolumeController =
        NativeSystemVolumeControllerProvider.nativeVolumeController
}
