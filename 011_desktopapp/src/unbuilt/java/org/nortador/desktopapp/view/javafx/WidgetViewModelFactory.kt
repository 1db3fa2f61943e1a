/*
 * Assembles a WidgetViewModel from four use cases and a UIHelper resolved from the Koin scope, a
 * locally built Debouncer, and the coroutine scope bound under viewModelScope.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.sharedui.utils.Debouncer
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.WidgetViewModel
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveChatVisibility
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUEventsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase

private object WidgetViewModelFactory : (Scope, ParametersHolder) -> WidgetViewModel {
    override fun invoke(koin: Scope, params: ParametersHolder): WidgetViewModel {
        val orcueuc: ObserveRCUEventsUseCase = koin.get()
        val owcuc: ObserveWidgetCommandsUseCase = koin.get()
        val visibility: ObserveChatVisibility = koin.get()
        val hanuc: HideAppNotificationUseCase = koin.get()
        // The Debouncer is built here instead of resolved from Koin, so every WidgetViewModel this
        // factory makes gets its own instance, each created with 500L.
        val debouncer = Debouncer(500L)
        val helper: UIHelper = koin.get()

        // Positional arguments: their order must match WidgetViewModel's constructor, with the
        // debouncer and helper just before the coroutine scope.
        return WidgetViewModel(orcueuc, owcuc, visibility, hanuc, debouncer, helper, koin.get(named("viewModelScope")))
    }
}
