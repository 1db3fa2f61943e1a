/*
 * Gives lazy access to an OtherDARunningService, resolved on the first read of value and reused
 * afterwards.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

class OtherDAInjection(
    params: Any?,
) : KoinComponent {
    val value: Any? by lazy(KoinPlatformTools.defaultLazyMode(), OtherDAInjectionLookup(this, null, OtherDAInjectionParameters(params)))
}
