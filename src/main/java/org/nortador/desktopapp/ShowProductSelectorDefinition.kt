/*
 * Koin definition that builds ShowProductSelectorImpl with a scope-resolved view model and a newly
 * created coroutine scope.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ShowProductSelectorImpl

internal object ShowProductSelectorDefinition : (Scope, ParametersHolder) -> ShowProductSelectorImpl {
    override fun invoke(scope: Scope, parameter: ParametersHolder): ShowProductSelectorImpl =
        scope.run {
            ShowProductSelectorImpl(
                viewModel = get(),
                coroutineScope = CoroutineScope(Dispatchers.JavaFx)
            )
        }
}
