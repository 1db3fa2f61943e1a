/*
 * Koin definition function that creates a QuitAppRequestUseCaseImpl with no dependencies.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.QuitAppRequestUseCaseImpl

internal object QuitAppRequestUseCaseSingle : (Scope, ParametersHolder) -> QuitAppRequestUseCaseImpl {
    /**
     * The scope and the parameters are both unused.
     */
    override fun invoke(scope: Scope, it: ParametersHolder) =
        QuitAppRequestUseCaseImpl()
}
