/*
 * Supplies Koin injection parameters by wrapping the single stored value with parametersOf on each
 * call.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

class ForegroundAppParametersProvider(val params: Any) : () -> ParametersHolder {
    override fun invoke(): ParametersHolder {
        return parametersOf(params)
    }
}
