/*
 * Builds a TimerViewModel by taking its TimerUseCase and the CoroutineScope registered under the
 * "viewModelScope" name from the Koin scope passed to invoke, and returns a new instance on each
 * call.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.TimerViewModel
import org.nortador.sharedui.viewmodels.usecases.TimerUseCase

internal object TimerViewModelFactory : Function2<Scope, ParametersHolder, TimerViewModel> {
    override fun invoke(scope: Scope, params: ParametersHolder): TimerViewModel {
        return TimerViewModel(scope.get<TimerUseCase>(), scope.get<CoroutineScope>(qualifier = named("viewModelScope")))
    }
}
