/*
 * Creates a WidgetViewModel from four use cases, a UIHelper and the "viewModelScope" coroutine
 * scope, all resolved from the given Koin scope. A Debouncer is built on the spot and added to
 * these.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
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

internal object WidgetViewModelFactory : Function2<Scope, ParametersHolder, WidgetViewModel> {
    override fun invoke(scope: Scope, params: ParametersHolder): WidgetViewModel {
        // The Debouncer is constructed here with 500L instead of being resolved, so each view
        // model returned gets a separate Debouncer. It is passed fifth because the arguments are
        // positional.
        return WidgetViewModel(
            scope.get<ObserveRCUEventsUseCase>(),
            scope.get<ObserveWidgetCommandsUseCase>(),
            scope.get<ObserveChatVisibility>(),
            scope.get<HideAppNotificationUseCase>(),
            Debouncer(500L),
            scope.get<UIHelper>(),
            scope.get<CoroutineScope>(qualifier = named("viewModelScope"))
        )

    }
}
