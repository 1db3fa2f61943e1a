/*
 * Koin factory that returns a new ObserveLocalServerErrorsImpl each time it is invoked, with no
 * dependencies taken from the scope or parameters.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ObserveLocalServerErrorsImpl

val ObserveLocalServerErrorsImplFactory: (Scope, ParametersHolder) -> ObserveLocalServerErrorsImpl = { _, _ ->
    ObserveLocalServerErrorsImpl()
}
