package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools
import org.nortador.desktopapp.service.foregroundapp.ForegroundAppListenerService

/**
 * Building this does no lookup; reading value resolves the service once for this instance.
 */
class ForegroundAppListenerInjector(params: Any) : KoinComponent {
    // Resolved lazily from Koin with params as the injection parameters
    val value: ForegroundAppListenerService by lazy(
        KoinPlatformTools.defaultLazyMode(),
        ForegroundAppListenerResolver(this, null, ForegroundAppParametersProvider(params))
    )
}
