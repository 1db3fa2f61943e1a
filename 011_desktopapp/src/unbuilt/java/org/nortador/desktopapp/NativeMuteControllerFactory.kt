/*
 * Chooses the mute controller by host OS. macOS gets a new JVMMuteController, and every other OS
 * gets the controller held by NativeMuteControllerProvider; the scope and parameters are unused.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.sound.mute.platform.JVMMuteController
import org.nortador.native_audio_controller.NativeMuteController
import org.nortador.native_audio_controller.NativeMuteControllerProvider

internal object NativeMuteControllerFactory : (Scope, ParametersHolder) -> NativeMuteController {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): NativeMuteController =
        when (HostOS.hostOs) {
            // Only MacOS is matched explicitly; every other OS value falls through to the
            // provider's controller.
            OS.MacOS -> JVMMuteController()
            else -> NativeMuteControllerProvider.nativeMuteController
        }
}
