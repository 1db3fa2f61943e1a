/*
 * Builds an ApplicationUpdatedUseCaseImpl for Koin from the update service found in the resolving
 * scope.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ApplicationUpdatedUseCaseImpl

/**
 * Call-time parameters are ignored.
 */
internal val ApplicationUpdatedUseCaseFactory = { scope: Scope, _: ParametersHolder ->
    ApplicationUpdatedUseCaseImpl(
        getUpdateService = scope.get()
    )
}
