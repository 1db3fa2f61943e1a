/*
 * Supplies Koin with an FTUEViewModel built from a FtueDao, three observing use cases and an
 * explore-opening use case, all resolved from the scope given to invoke. The CoroutineScope named
 * "viewModelScope" is resolved the same way.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.FTUEViewModel
import org.nortador.sharedui.viewmodels.usecases.FtueDao
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import org.nortador.sharedui.viewmodels.usecases.OpenExploreUseCase

internal object FtueViewModelFactory : Function2<Scope, ParametersHolder, FTUEViewModel> {
    override fun invoke(scope: Scope, params: ParametersHolder): FTUEViewModel {
        // The first five arguments depend on their order. viewModelScope is passed by name, so it
        // binds to that constructor parameter whatever its position.
        return FTUEViewModel(
            scope.get<FtueDao>(),
            scope.get<ObserveDongleConnectionStateUseCase>(),
            scope.get<ObserveLoginStateUseCase>(),
            scope.get<ObserveUserInputErrorEvents>(),
            scope.get<OpenExploreUseCase>(),
            viewModelScope = scope.get<CoroutineScope>(qualifier = named("viewModelScope"))
        )
    }
}
