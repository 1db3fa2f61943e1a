/*
 * Wraps a DateTimeUtteranceProvider in a GetDateTimeUtterance. The provider is built from the
 * localization service's context flow and a DateTimeProvider, both taken from the scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.personality.DateTimeProvider
import org.nortador.desktopapp.personality.DateTimeUtteranceProvider
import org.nortador.desktopapp.personality.GetDateTimeUtterance
import org.nortador.desktopapp.service.localization.LocalizationService

/**
 * A singleton object with a typed GetDateTimeUtterance result, unlike the Any-returning factory
 * classes.
 */
object DateTimeUtteranceFactory: (Scope, ParametersHolder) -> GetDateTimeUtterance {
    override fun invoke(scope: Scope, params: ParametersHolder): GetDateTimeUtterance {
        // Only the flow is passed on, not the LocalizationService itself.
        return GetDateTimeUtterance(DateTimeUtteranceProvider(
            scope.get<LocalizationService>().localizationContextFlow,
            scope.get<DateTimeProvider>(),
        ))
    }
}
