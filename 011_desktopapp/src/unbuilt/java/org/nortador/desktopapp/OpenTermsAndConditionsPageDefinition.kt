/*
 * Koin definition that creates OpenTermsAndConditionsPageImpl, resolving its wrapper from the
 * scope handed to invoke.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.OpenTermsAndConditionsPageImpl

internal object OpenTermsAndConditionsPageDefinition : (Scope, ParametersHolder) -> OpenTermsAndConditionsPageImpl {
    override fun invoke(scope: Scope, parameter: ParametersHolder): OpenTermsAndConditionsPageImpl =
        scope.run {
            // This has the same shape as the privacy policy definition: one get() whose type comes
            // from the wrapper parameter.
            OpenTermsAndConditionsPageImpl(
                wrapper = get()
            )
        }
}
