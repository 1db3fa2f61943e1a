/*
 * Builds the DateTimeProvider single with no dependencies; every resolution, the utterance
 * factory's included, shares this one instance.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.personality.DateTimeProvider

internal object DateTimeProviderFactory : (Scope, ParametersHolder) -> DateTimeProvider {
    override fun invoke(scope: Scope, holder: ParametersHolder): DateTimeProvider {
        return DateTimeProvider()
    }
}
