/*
 * Turns one nullable value into a new Koin ParametersHolder each time it is invoked.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

class OtherDARunningServiceParameters(private val params: Any?): () -> ParametersHolder {
    override fun invoke(): ParametersHolder {
        return parametersOf(params)
    }
}
