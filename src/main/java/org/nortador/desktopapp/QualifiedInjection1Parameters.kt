/*
 * Used by QualifiedInjection1, each call wraps params as the single entry of a new Koin
 * ParametersHolder.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

class QualifiedInjection1Parameters(private val params: Any?) : () -> ParametersHolder {
    override fun invoke(): ParametersHolder = parametersOf(params)
}
