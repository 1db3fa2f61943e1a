/*
 * Creates RCUServiceImpl with the USBProvider resolved from the Koin scope; construction fails if
 * no USBProvider definition exists, and parameters are ignored.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.service.impl.RCUServiceImpl

internal object RCUServiceSingle : (Scope, ParametersHolder) -> RCUServiceImpl {
    override fun invoke(scope: Scope, params: ParametersHolder): RCUServiceImpl {
        return RCUServiceImpl(
            scope.get<USBProvider>()
        )
    }
}
