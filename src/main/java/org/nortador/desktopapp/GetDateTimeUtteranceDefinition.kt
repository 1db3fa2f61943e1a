/*
 * Koin definition lambda that builds a GetDateTimeUtterance around a new
 * DateTimeUtteranceProvider, whose single argument is resolved from the scope by inferred type.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.personality.DateTimeUtteranceProvider
import org.nortador.desktopapp.personality.GetDateTimeUtterance

val GetDateTimeUtteranceDefinition: Scope.(ParametersHolder) -> GetDateTimeUtterance = {
    GetDateTimeUtterance(DateTimeUtteranceProvider(get()))
}
