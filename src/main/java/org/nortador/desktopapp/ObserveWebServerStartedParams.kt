/*
 * Packs one value into Koin parameters when Koin calls it during resolution.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

public class ObserveWebServerStartedParams(private val params: Any?) : () -> ParametersHolder {
    override fun invoke(): ParametersHolder {
        return parametersOf(params)
    }
}
