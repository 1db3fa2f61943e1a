/*
 * Chooses the mute controller by host OS: macOS gets a JVMMuteController, and every other OS gets
 * the controller returned by NativeMuteControllerProvider. The choice is made each time Koin
 * invokes this factory.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.sound.mute.platform.JVMMuteController
import org.nortador.native_audio_controller.NativeMuteController
import org.nortador.native_audio_controller.NativeMuteControllerProvider

/**
 * Provides [NativeMuteController] instance
 */
object NativeMuteControllerFactory : (Scope, ParametersHolder) -> NativeMuteController {
    override fun invoke(scope: Scope, parameters: ParametersHolder): NativeMuteController = when(HostOS.hostOs) {
        OS.MacOS -> JVMMuteController()
        else -> NativeMuteControllerProvider.getNativeMuteController()
    }
}
