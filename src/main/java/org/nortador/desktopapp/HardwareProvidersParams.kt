/*
 * Wraps the single caller value into Koin parameters; a null still becomes one null entry.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

public class HardwareProvidersParams(private val params: Any?) : () -> ParametersHolder {
    override fun invoke(): ParametersHolder {
        return parametersOf(params)
    }
}
