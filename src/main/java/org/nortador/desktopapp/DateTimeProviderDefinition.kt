/*
 * Koin definition lambda that constructs a DateTimeProvider with no dependencies.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.personality.DateTimeProvider

val DateTimeProviderDefinition :  Scope.(ParametersHolder) -> DateTimeProvider = {
    DateTimeProvider()
}
