/*
 * Koin definition that creates the desktop wrapper for the operating system reported by HostOS.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.view.wrapper.impl.DesktopWrapperImpl

internal object DesktopWrapperDefinition :
    (Scope, ParametersHolder) -> DesktopWrapperImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DesktopWrapperImpl {
        // The host OS is read from the HostOS property rather than the scope, so swapping Koin
        // modules does not change it.
        return DesktopWrapperImpl(HostOS.hostOs)
    }

}
