/*
 * Turns the supplied value into a one-entry Koin parameter holder.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

public class UIHelperParams(private val params: Any?) : () -> ParametersHolder {
    override fun invoke(): ParametersHolder {
        return parametersOf(params)
    }
}
