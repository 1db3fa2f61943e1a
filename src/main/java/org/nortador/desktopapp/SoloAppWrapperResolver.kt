/*
 * Wraps a Koin lookup of SoloAppWrapper as a no-argument function, forwarding the optional
 * qualifier and parameter supplier to get.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class SoloAppWrapperResolver(
    val thisInject: KoinComponent,
    val qualifier: Qualifier?,
    val parameters: (() -> ParametersHolder)?
) : () -> SoloAppWrapper? {
    override fun invoke(): SoloAppWrapper {
        return thisInject.get<SoloAppWrapper>(qualifier, parameters)
    }
}
