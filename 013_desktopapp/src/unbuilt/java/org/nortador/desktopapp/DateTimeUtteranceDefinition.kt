/*
 * Builds a GetDateTimeUtterance from a Koin scope. It resolves the localization service and a
 * DateTimeProvider and wraps both in a DateTimeUtteranceProvider, so utterances follow the
 * localization context flow.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.personality.DateTimeProvider
import org.nortador.desktopapp.personality.DateTimeUtteranceProvider
import org.nortador.desktopapp.personality.GetDateTimeUtterance
import org.nortador.desktopapp.service.localization.LocalizationService

object DateTimeUtteranceDefinition : Function2<Scope, ParametersHolder, GetDateTimeUtterance> {

    override fun invoke(scope: Scope, it: ParametersHolder): GetDateTimeUtterance {
        // Only the service's context flow is passed on, not the service itself.
        val localizationService = scope.get<LocalizationService>()
        return GetDateTimeUtterance(
            DateTimeUtteranceProvider(
                localizationService.localizationContextFlow,
                scope.get<DateTimeProvider>()
            )
        )
    }

}
