/*
 * Koin definition whose invoke constructs OpenTermsAndConditionsPageImpl around the scope's
 * DesktopWrapper on each call. The parameters holder is unused, and a missing DesktopWrapper makes
 * Koin throw.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.OpenTermsAndConditionsPageImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper

internal object OpenTermsAndConditionsPageDefinition : (Scope, ParametersHolder) -> OpenTermsAndConditionsPageImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): OpenTermsAndConditionsPageImpl =
        OpenTermsAndConditionsPageImpl(scope.get<DesktopWrapper>())
}
