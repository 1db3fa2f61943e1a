/*
 * Holds a lazily resolved UIHelper; the first read of value performs the root-scope lookup and
 * later reads return the same instance.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

public class UIHelperInjector(params: Any?) : KoinComponent {
    val value: Any? by lazy(mode = KoinPlatformTools.defaultLazyMode()) {
        UIHelperResolver(
            thisInject = this,
            qualifier = null,
            parameters = UIHelperParams(params)
        ).invoke()
    }
}
