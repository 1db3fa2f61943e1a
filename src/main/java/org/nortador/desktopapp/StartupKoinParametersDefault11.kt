package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

/**
 * Returns a factory that builds a new ParametersHolder holding value on each call.
 */
internal val startupKoinParametersDefault11 = { value: Any? -> { parametersOf(value) as ParametersHolder } }
