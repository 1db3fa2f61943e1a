/*
 * Koin definition that wraps the scope's timer manager in a TimerUseCaseImpl.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.timer.TimerUseCaseImpl

/**
 * Parameters are ignored.
 */
internal val TimerUseCaseFactory = { scope: Scope, _: ParametersHolder ->
    TimerUseCaseImpl(
        timerManager = scope.get()
    )
}
