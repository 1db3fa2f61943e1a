/*
 * Exposes value, computed once on first read, from params through ParamsInjection9Lookup with no
 * qualifier.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

class ParamsInjection9(
    params: Any?,
) : KoinComponent {
    val value: Any? by lazy(KoinPlatformTools.defaultLazyMode(), ParamsInjection9Lookup(this, null, ParamsInjection9Parameters(params)))
}
