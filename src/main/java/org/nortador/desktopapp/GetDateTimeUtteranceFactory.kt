package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.personality.DateTimeProvider
import org.nortador.desktopapp.personality.DateTimeUtteranceProvider
import org.nortador.desktopapp.personality.GetDateTimeUtterance
import org.nortador.desktopapp.service.localization.LocalizationService

internal object GetDateTimeUtteranceFactory : (Scope, ParametersHolder) -> GetDateTimeUtterance {
    override fun invoke(scope: Scope, holder: ParametersHolder): GetDateTimeUtterance {
        // The localization context flow is resolved once, when this single is first built; the
        // provider reads the locale from it on each call. The DateTimeProvider single is reused.
        val localizationContext = scope.get<LocalizationService>().localizationContextFlow
        val dateTimeProvider = scope.get<DateTimeProvider>()
        return GetDateTimeUtterance(
            DateTimeUtteranceProvider(
                localizationContext = localizationContext,
                dateTimeProvider = dateTimeProvider
            )
        )
    }
}
