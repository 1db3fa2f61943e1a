/*
 * Koin definition that builds an OpenScreenCaptureSearchImpl around the DesktopWrapper resolved
 * from the same scope; scope.get throws if no DesktopWrapper is registered.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.OpenScreenCaptureSearchImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper

class OpenScreenCaptureSearchDefinition : Function2<Scope, ParametersHolder, Any> {

    override fun invoke(scope: Scope, it: ParametersHolder): Any = OpenScreenCaptureSearchImpl(
        scope.get<DesktopWrapper>()
    )
}
