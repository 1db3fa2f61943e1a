/*
 * Koin definition that produces OpenLogoutPageImpl, taking its wrapper and OAuth2 helper from the
 * scope passed to invoke.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.OpenLogoutPageImpl

internal object OpenLogoutPageDefinition : (Scope, ParametersHolder) -> OpenLogoutPageImpl {
    override fun invoke(scope: Scope, parameter: ParametersHolder): OpenLogoutPageImpl =
        scope.run {
            // Named arguments tie each get() to one parameter, and that parameter's declared type
            // picks the definition used.
            OpenLogoutPageImpl(
                wrapper = get(),
                oAuth2Helper = get()
            )
        }
}
