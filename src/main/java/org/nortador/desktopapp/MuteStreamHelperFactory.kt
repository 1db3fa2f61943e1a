/*
 * Builds the MuteStreamHelper single around the NativeMuteController resolved from the scope,
 * which must be defined in the loaded Koin modules or get throws.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.sound.mute.MuteStreamHelper
import org.nortador.native_audio_controller.NativeMuteController

internal object MuteStreamHelperFactory : (Scope, ParametersHolder) -> MuteStreamHelper {
    override fun invoke(scope: Scope, holder: ParametersHolder): MuteStreamHelper {
        val nativeMuteController = scope.get<NativeMuteController>()
        return MuteStreamHelper(
            nativeMuteController = nativeMuteController
        )
    }
}
