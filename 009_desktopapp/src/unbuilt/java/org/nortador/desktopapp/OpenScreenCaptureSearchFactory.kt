/*
 * Creates an OpenScreenCaptureSearchImpl from a Koin scope by resolving the DesktopWrapper
 * registered there. The parameters holder is ignored.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.OpenScreenCaptureSearchImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper

class OpenScreenCaptureSearchFactory : (Scope, ParametersHolder) -> OpenScreenCaptureSearchImpl {

    override fun invoke(scope: Scope, parameters: ParametersHolder): OpenScreenCaptureSearchImpl {

        // If no DesktopWrapper definition is visible from this scope, Koin throws here instead of
        // returning null.
        val desktopWrapper : DesktopWrapper = scope.get()

        return OpenScreenCaptureSearchImpl(desktopWrapper)

    }
}
