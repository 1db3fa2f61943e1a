/*
 * Creates an OpenScreenCaptureSearchImpl as a Koin-style definition function. Its only dependency
 * is a DesktopWrapper taken from the scope, and the incoming parameters are unused.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.OpenScreenCaptureSearchImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper

class OpenScreenCaptureSearchFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parameters: ParametersHolder) : Any {
        return OpenScreenCaptureSearchImpl(
            scope.get<DesktopWrapper>(null, null)
            )
    }
}
