/*
 * Builds an FTUEViewModel from an FtueDao, three observer use cases, an explore opener and a
 * coroutine scope, all resolved from the Koin scope.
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

private object FTUEViewModelFactory : (Scope, ParametersHolder) -> FTUEViewModel {
    override fun invoke(koin: Scope, params: ParametersHolder): FTUEViewModel {
        val dao: FtueDao = koin.get()
        val events: ObserveUserInputErrorEvents = koin.get()
        val olsuc: ObserveLoginStateUseCase = koin.get()
        val odcsuc: ObserveDongleConnectionStateUseCase = koin.get()
        val oeuc: OpenExploreUseCase = koin.get()
        // Looked up by the viewModelScope qualifier, so it picks that specific CoroutineScope
        // binding.
        val scope: CoroutineScope = koin.get(named("viewModelScope"))

        // The dongle use case precedes the login one in the constructor, the reverse of the fetch
        // order above; the scope is passed by the argument name viewModelScope.
        return FTUEViewModel(dao, odcsuc, olsuc, events, oeuc, viewModelScope = scope)
    }
}
