/*
 * Creates a CurrentScreenState bound to the "viewModelScope" coroutine scope and the
 * GetApplicationScreen use case. The caller receives whatever startListening() returns, so
 * listening has already begun.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.GetApplicationScreen

@Suppress("UnusedReceiverParameter", "unused")
internal object CurrentScreenStateProvider: (Scope, ParametersHolder) -> CurrentScreenState {
    override fun invoke(koinScope: Scope, params: ParametersHolder): CurrentScreenState {
        // Resolved by qualifier, so it must be registered under that exact name.
        val scope: CoroutineScope = koinScope.get(named("viewModelScope"))
        return CurrentScreenState(
            scope,
            koinScope.get<GetApplicationScreen>()
        ).startListening()
    }
}
