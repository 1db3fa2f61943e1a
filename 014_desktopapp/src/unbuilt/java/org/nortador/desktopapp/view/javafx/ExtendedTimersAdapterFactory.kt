/*
 * Builds an ExtendedTimersAdapter from two dependencies that it resolves out of the Koin scope,
 * ExtendedTimersBL and LocalizationService, and passes them to the constructor in that order.
 */
package org.nortador.desktopapp.view.javafx

import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.extendedtimers.ExtendedTimersAdapter
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.timers.domain.ExtendedTimersBL

class ExtendedTimersAdapterFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
    val timersBL : ExtendedTimersBL = scope.get()
    // Both lookups must succeed before the constructor runs, because a missing definition makes
    // get throw.
    val stringService : LocalizationService = scope.get()
    return ExtendedTimersAdapter(timersBL, stringService)
  }
}
