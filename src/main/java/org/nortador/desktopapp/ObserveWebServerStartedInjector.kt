/*
 * Defers resolving ObserveWebServerStartedUseCase until value is first read, then reuses that
 * result. Resolution goes through the root scope because this class is not a scope component.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

public class ObserveWebServerStartedInjector(params: Any?) : KoinComponent {
    val value: Any? by lazy(mode = KoinPlatformTools.defaultLazyMode()) {
        ObserveWebServerStartedResolver(
            thisInject = this,
            qualifier = null,
            parameters = ObserveWebServerStartedParams(params)
        ).invoke()
    }
}
