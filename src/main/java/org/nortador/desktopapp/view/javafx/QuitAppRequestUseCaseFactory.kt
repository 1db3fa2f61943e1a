/*
 * Koin definition that creates a QuitAppRequestUseCaseImpl, which needs no dependencies.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.QuitAppRequestUseCaseImpl

/**
 * Registered as single in the module, so the instance is shared.
 */
internal val QuitAppRequestUseCaseFactory = { _: Scope, _: ParametersHolder ->
    QuitAppRequestUseCaseImpl()
}
