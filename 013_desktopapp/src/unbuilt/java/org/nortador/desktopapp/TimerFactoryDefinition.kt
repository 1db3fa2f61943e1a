/*
 * Koin definition that returns a CreateTimer wrapping a new TimerFactoryImpl on every call,
 * reading nothing from the scope or parameters.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.timer.CreateTimer
import org.nortador.desktopapp.timer.TimerFactoryImpl

object TimerFactoryDefinition : Function2<Scope, ParametersHolder, CreateTimer> {

    override fun invoke(scope: Scope, it: ParametersHolder): CreateTimer {
        return CreateTimer(
            TimerFactoryImpl()
        )    }

}
