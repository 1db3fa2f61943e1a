package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * Koin component that lazily resolves an instance, passing [_value] as its parameter.
 */
class StartupKoinInstance1(
    private val _value: Any?,
) : KoinComponent {

    /**
     * Resolved on first access, not at construction; _value is the only parameter.
     */
    val value: Any by inject { parametersOf(_value) }

}
