/*
 * Builds a new Koin parameter holder from the one captured value on every call.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

class OriginApplicationStartLambdaParametersProvider(private val params: Any?) : () -> ParametersHolder {
  override fun invoke() = parametersOf(params)
}
