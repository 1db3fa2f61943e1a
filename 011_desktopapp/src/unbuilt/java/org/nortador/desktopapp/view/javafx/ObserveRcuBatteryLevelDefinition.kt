/*
 * Builds an ObserveRcuBatteryLevelUseCaseImpl for Koin, giving it the CoroutineScope registered
 * under the "viewModelScope" qualifier.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ObserveRcuBatteryLevelUseCaseImpl

internal object ObserveRcuBatteryLevelDefinition : (Scope, ParametersHolder) -> ObserveRcuBatteryLevelUseCaseImpl {
    /**
     * The parameters are ignored, and Koin fails the lookup if no CoroutineScope carries that
     * qualifier.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) = ObserveRcuBatteryLevelUseCaseImpl(
        viewModelScope = scope.get<CoroutineScope>(named("viewModelScope"))
    )
}
