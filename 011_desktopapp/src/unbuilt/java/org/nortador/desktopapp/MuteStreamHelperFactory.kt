/*
 * Wraps the NativeMuteController resolved from the scope in a new MuteStreamHelper on every call;
 * the parameters holder is not used.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.sound.mute.MuteStreamHelper
import org.nortador.native_audio_controller.NativeMuteController

internal object MuteStreamHelperFactory : (Scope, ParametersHolder) -> MuteStreamHelper {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): MuteStreamHelper =
        MuteStreamHelper(nativeMuteController = scope.get<NativeMuteController>())
}
