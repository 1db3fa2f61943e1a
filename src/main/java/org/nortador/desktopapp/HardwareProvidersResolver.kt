/*
 * Wraps a Koin lookup of HardwareProviders as a no-argument function; a null qualifier or
 * parameter supplier means a plain lookup by type.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.providers.HardwareProviders

class HardwareProvidersResolver(
    val thisInject: KoinComponent,
    val qualifier: Qualifier?,
    val parameters: (() -> ParametersHolder)?
) : () -> HardwareProviders? {
    override fun invoke(): HardwareProviders {
        return thisInject.get<HardwareProviders>(qualifier, parameters)
    }
}
