/*
 * Resolves OtherDARunningService once, on the first access to value, with the wrapped params and
 * through the root Koin scope.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

public class OtherDARunningInjector(params: Any?) : KoinComponent {
    val value: Any? by lazy(mode = KoinPlatformTools.defaultLazyMode()) {
        OtherDARunningResolver(
            thisInject = this,
            qualifier = null,
            parameters = OtherDARunningParams(params)
        ).invoke()
    }
}
