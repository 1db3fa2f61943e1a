/*
 * Returns a fresh ObserveWebServerStartedUseCaseImpl on every call. It ignores its Koin inputs, so
 * whether instances are shared depends on how Koin registers it.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ObserveWebServerStartedUseCaseImpl

@Suppress("UnusedReceiverParameter", "unused")
internal object ObserveWebServerStartedUseCaseProvider: (Scope, ParametersHolder) -> ObserveWebServerStartedUseCaseImpl {
    override fun invoke(koinScope: Scope, params: ParametersHolder): ObserveWebServerStartedUseCaseImpl {
        return ObserveWebServerStartedUseCaseImpl()
    }
}
