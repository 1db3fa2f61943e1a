/*
 * Used by ParamsInjection9, each call wraps params as the single entry of a new Koin
 * ParametersHolder.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

class ParamsInjection9Parameters(private val params: Any?) : () -> ParametersHolder {
    override fun invoke(): ParametersHolder = parametersOf(params)
}
