package org.nortador.desktopapp

import java.util.Locale

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.personality.DateTimeProvider
import org.nortador.desktopapp.personality.DateTimeUtteranceProvider
import org.nortador.desktopapp.personality.GetDateTimeUtterance

internal object GetDateTimeUtteranceFactory : (Scope, ParametersHolder) -> GetDateTimeUtterance {
    override fun invoke(scope: Scope, holder: ParametersHolder): GetDateTimeUtterance {
        // Locale is read once, when this single is first built. A different Locale resolved later
        // is not picked up. The DateTimeProvider single is reused.
        val locale = scope.get<Locale>()
        val dateTimeProvider = scope.get<DateTimeProvider>()
        return GetDateTimeUtterance(
            DateTimeUtteranceProvider(
                locale = locale,
                dateTimeProvider = dateTimeProvider
            )
        )
    }
}
