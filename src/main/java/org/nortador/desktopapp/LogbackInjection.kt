/*
 * Gives lazy access to a LogbackService, resolved on the first read of value and reused
 * afterwards.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

class LogbackInjection(
    params: Any?,
) : KoinComponent {
    val value: Any? by lazy(KoinPlatformTools.defaultLazyMode(), LogbackInjectionLookup(this, null, LogbackInjectionParameters(params)))
}
