/*
 * Supplies a new QuitOrRestartBroadcastUseCaseImpl on each invocation, taking nothing from the
 * scope or the parameters holder.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.QuitOrRestartBroadcastUseCaseImpl

internal object QuitOrRestartBroadcastUseCaseSingle : (Scope, ParametersHolder) -> QuitOrRestartBroadcastUseCaseImpl {
    override fun invoke(scope: Scope, params: ParametersHolder): QuitOrRestartBroadcastUseCaseImpl = QuitOrRestartBroadcastUseCaseImpl()

}
