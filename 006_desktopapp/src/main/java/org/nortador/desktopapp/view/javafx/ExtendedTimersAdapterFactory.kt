package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.extendedtimers.ExtendedTimersAdapter
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.timers.domain.ExtendedTimersBL

class ExtendedTimersAdapterFactory : (Scope, ParametersHolder) -> Any {
    /**
     * Definition parameters are unused; timers and localization both come from the scope, so
     * callers pass nothing.
     */
    override fun invoke(single: Scope, it: ParametersHolder): Any {
        val timers = single.get<ExtendedTimersBL>()
        val localizationService = single.get<LocalizationService>()
        return ExtendedTimersAdapter(timers, localizationService)
    }
}
