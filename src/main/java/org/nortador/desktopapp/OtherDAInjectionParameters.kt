/*
 * Builds on each call a Koin ParametersHolder with params as its only entry, even when params is
 * null.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

class OtherDAInjectionParameters(private val params: Any?) : () -> ParametersHolder {
    override fun invoke(): ParametersHolder = parametersOf(params)
}
