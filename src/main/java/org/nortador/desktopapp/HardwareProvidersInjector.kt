/*
 * Resolves HardwareProviders on the first read of value and reuses that result afterwards. Being a
 * plain KoinComponent, it always takes the resolver's root-scope path.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

public class HardwareProvidersInjector(params: Any?) : KoinComponent {
    val value: Any? by lazy(mode = KoinPlatformTools.defaultLazyMode()) {
        HardwareProvidersResolver(
            thisInject = this,
            qualifier = null,
            parameters = HardwareProvidersParams(params)
        ).invoke()
    }
}
