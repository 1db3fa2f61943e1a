/*
 * Exposes value, computed once on first read, from params through ParamsInjection8Lookup with no
 * qualifier.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

class ParamsInjection8(
    params: Any?,
) : KoinComponent {
    val value: Any? by lazy(KoinPlatformTools.defaultLazyMode(), ParamsInjection8Lookup(this, null, ParamsInjection8Parameters(params)))
}
