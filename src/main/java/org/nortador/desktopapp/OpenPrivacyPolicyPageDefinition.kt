/*
 * Builds an OpenPrivacyPolicyPageImpl with only a desktop wrapper, resolved from the Koin scope
 * when invoke runs.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.OpenPrivacyPolicyPageImpl

private object OpenPrivacyPolicyPageDefinition {
    operator fun invoke(scope: Scope, parameters: ParametersHolder) =
        OpenPrivacyPolicyPageImpl(
            desktopWrapper = scope.get()
        )
}
