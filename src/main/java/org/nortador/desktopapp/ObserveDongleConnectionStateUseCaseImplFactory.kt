/*
 * Koin factory for the dongle connection-state observer use case.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.DongleState
import org.nortador.desktopapp.view.javafx.adapters.ObserveDongleConnectionStateUseCaseImpl

/**
 * Wraps the DongleState from the scope, and resolution throws if none is bound.
 */
val ObserveDongleConnectionStateUseCaseImplFactory: (Scope, ParametersHolder) -> ObserveDongleConnectionStateUseCaseImpl = { scope, _ ->
    ObserveDongleConnectionStateUseCaseImpl(
        scope.get<DongleState>()
    )
}
