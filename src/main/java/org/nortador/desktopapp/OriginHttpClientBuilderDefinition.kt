/*
 * Koin definition that builds an OriginHttpClientBuilder from two dependencies resolved from the
 * scope, each typed by inference from its constructor parameter; the parameters holder is unused.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.checker.providers.OriginHttpClientBuilder

internal class OriginHttpClientBuilderDefinition : (Scope, ParametersHolder) -> OriginHttpClientBuilder {
    override fun invoke(scope: Scope, parameters: ParametersHolder): OriginHttpClientBuilder {
        return OriginHttpClientBuilder(
            scope.get(),
            scope.get()
        )
    }
}
