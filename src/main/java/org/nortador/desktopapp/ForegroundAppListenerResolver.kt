/*
 * Turns a Koin lookup of ForegroundAppListenerService into a no-argument function, used as the
 * lazy initializer in ForegroundAppListenerInjector.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.service.foregroundapp.ForegroundAppListenerService

class ForegroundAppListenerResolver(
    val thisInject: KoinComponent,
    val qualifier: Qualifier?,
    val parameters: (() -> ParametersHolder)?
) : () -> ForegroundAppListenerService {
    /**
     * The function type is non-null here, matching the non-null lazy property it initializes.
     */
    override fun invoke(): ForegroundAppListenerService {
        return thisInject.get<ForegroundAppListenerService>(qualifier, parameters)
    }
}
