/*
 * Gives Koin a definition function that builds an ObserveUsbAccessUseCaseImpl.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ObserveUsbAccessUseCaseImpl

internal object ObserveUsbAccessDefinition : (Scope, ParametersHolder) -> ObserveUsbAccessUseCaseImpl {
    /**
     * Scope and parameters go unused, and every call constructs a new instance.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) = ObserveUsbAccessUseCaseImpl()
}
