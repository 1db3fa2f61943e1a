/*
 * Creates a CurrentScreenState from the viewModelScope coroutine scope and a GetApplicationScreen
 * resolved from the Koin scope.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.GetApplicationScreen

private object CurrentScreenStateFactory : (Scope, ParametersHolder) -> CurrentScreenState {
    override fun invoke(koinScope: Scope, params: ParametersHolder): CurrentScreenState {
        val scope: CoroutineScope = koinScope.get(named("viewModelScope"))
        val getApplicationScreen = koinScope.get<GetApplicationScreen>()
        // The caller receives whatever startListening() returns, not the bare constructed object,
        // so that call always runs here before any consumer gets the state.
        return CurrentScreenState(scope, getApplicationScreen).startListening()
    }
}
