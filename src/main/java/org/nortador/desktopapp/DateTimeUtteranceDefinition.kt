/*
 * Koin definition that builds a GetDateTimeUtterance by wrapping a DateTimeUtteranceProvider,
 * which is fed the localization context flow from LocalizationService and a DateTimeProvider, both
 * resolved from the calling scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.personality.DateTimeProvider
import org.nortador.desktopapp.personality.DateTimeUtteranceProvider
import org.nortador.desktopapp.personality.GetDateTimeUtterance
import org.nortador.desktopapp.service.localization.LocalizationService

internal object DateTimeUtteranceDefinition : (Scope, ParametersHolder) -> GetDateTimeUtterance {
    override fun invoke(scope: Scope, parameters: ParametersHolder): GetDateTimeUtterance {
        // If either LocalizationService or DateTimeProvider is not registered in Koin, scope.get
        // throws here and nothing is built.
        return GetDateTimeUtterance(
            DateTimeUtteranceProvider(
                scope.get<LocalizationService>().localizationContextFlow,
                scope.get<DateTimeProvider>()
            )
        )
    }
}
