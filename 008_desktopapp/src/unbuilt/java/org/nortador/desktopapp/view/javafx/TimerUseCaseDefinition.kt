/*
 * Serves as a Koin definition that builds a TimerUseCaseImpl from the TimerManager resolved in the
 * given scope, and ignores any parameters passed in.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.timer.TimerManager
import org.nortador.desktopapp.timer.TimerUseCaseImpl

internal object TimerUseCaseDefinition : (Scope, ParametersHolder) -> TimerUseCaseImpl {
    override fun invoke(scope: Scope, params: ParametersHolder): TimerUseCaseImpl {
        return TimerUseCaseImpl(scope.get<TimerManager>())
    }
}
