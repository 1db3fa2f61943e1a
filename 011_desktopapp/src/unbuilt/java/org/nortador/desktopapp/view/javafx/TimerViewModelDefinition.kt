/*
 * Builds a TimerViewModel from a Koin scope, in the shape of a Koin definition lambda. It resolves
 * the timer use case and the CoroutineScope registered under the name "viewModelScope".
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.TimerViewModel
import org.nortador.sharedui.viewmodels.usecases.TimerUseCase

@Suppress("FunctionName")
object TimerViewModelDefinition : Function2<Scope, ParametersHolder, TimerViewModel> {
    override fun invoke(scope: Scope, params: ParametersHolder): TimerViewModel =
        TimerViewModel(
            scope.get<TimerUseCase>(),
            scope.get<CoroutineScope>(named("viewModelScope")),
        )
}
