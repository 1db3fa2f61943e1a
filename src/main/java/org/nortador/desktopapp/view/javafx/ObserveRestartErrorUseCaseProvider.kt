/*
 * Creates a new ObserveRestartErrorUseCaseImpl on every call and ignores the scope and parameters.
 * It is typed as the concrete class rather than an interface.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ObserveRestartErrorUseCaseImpl

@Suppress("UnusedReceiverParameter", "unused")
internal object ObserveRestartErrorUseCaseProvider: (Scope, ParametersHolder) -> ObserveRestartErrorUseCaseImpl {
    override fun invoke(koinScope: Scope, params: ParametersHolder): ObserveRestartErrorUseCaseImpl {
        return ObserveRestartErrorUseCaseImpl()
    }
}
