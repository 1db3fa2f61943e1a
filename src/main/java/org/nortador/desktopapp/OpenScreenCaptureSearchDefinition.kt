/*
 * Koin definition that builds OpenScreenCaptureSearchImpl from a single dependency, resolved from
 * the scope by the type of its constructor parameter.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.OpenScreenCaptureSearchImpl

internal class OpenScreenCaptureSearchDefinition : (Scope, ParametersHolder) -> OpenScreenCaptureSearchImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): OpenScreenCaptureSearchImpl {
        return OpenScreenCaptureSearchImpl(scope.get())
    }
}
