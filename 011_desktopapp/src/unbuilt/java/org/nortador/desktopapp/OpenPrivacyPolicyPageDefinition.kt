/*
 * Koin definition that constructs OpenPrivacyPolicyPageImpl with a single wrapper dependency
 * resolved from the supplied scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.OpenPrivacyPolicyPageImpl

internal object OpenPrivacyPolicyPageDefinition : (Scope, ParametersHolder) -> OpenPrivacyPolicyPageImpl {
    override fun invoke(scope: Scope, parameter: ParametersHolder): OpenPrivacyPolicyPageImpl =
        scope.run {
            // get() infers the wrapper's type from the constructor signature, so changing that
            // parameter's type changes which definition is resolved.
            OpenPrivacyPolicyPageImpl(
                wrapper = get()
            )
        }
}
