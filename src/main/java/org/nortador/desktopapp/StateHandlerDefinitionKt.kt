@file:JvmName("StateHandlerDefinitionKt")

package org.nortador.desktopapp

import org.koin.core.definition.Definition
import org.nortador.desktopapp.state.StateHandler

/**
 * Each get() resolves by parameter type; a missing binding fails when this runs.
 */
val stateHandlerDefinition: Definition<StateHandler> = {
    StateHandler(
        get(),
        get(),
        get(),
        get(),
        get()
    )
}
