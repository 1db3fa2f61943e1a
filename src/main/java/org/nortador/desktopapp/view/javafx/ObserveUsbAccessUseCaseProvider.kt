/*
 * Hands Koin a new ObserveUsbAccessUseCaseImpl on every call and ignores both the scope and the
 * parameter holder.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ObserveUsbAccessUseCaseImpl

@Suppress("UnusedReceiverParameter", "unused")
internal object ObserveUsbAccessUseCaseProvider: (Scope, ParametersHolder) -> ObserveUsbAccessUseCaseImpl {
    override fun invoke(koinScope: Scope, params: ParametersHolder): ObserveUsbAccessUseCaseImpl {
        return ObserveUsbAccessUseCaseImpl()
    }
}
