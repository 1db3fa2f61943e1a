/*
 * Packs one raw value, even null, into a one-entry Koin parameter holder.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

internal class StageConfigParams(private val params: Any?) : () -> ParametersHolder{
    override fun invoke(): ParametersHolder = parametersOf(params)
}
