/*
 * Koin definition that creates ObserveUserTranscriptionUseCaseImpl over the clientCore instance
 * resolved from the scope.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserTranscriptionUseCaseImpl

/**
 * The dependency's type is inferred from the constructor parameter.
 */
internal val ObserveUserTranscriptionUseCaseFactory = { scope: Scope, _: ParametersHolder ->
    ObserveUserTranscriptionUseCaseImpl(clientCore = scope.get())
}
