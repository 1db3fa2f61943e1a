/*
 * Wraps a Koin lookup of ObserveWebServerStartedUseCase as a no-argument function whose invoke
 * passes the optional qualifier and parameter supplier to get.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase

class ObserveWebServerStartedUseCaseResolver(
    val thisInject: KoinComponent,
    val qualifier: Qualifier?,
    val parameters: (() -> ParametersHolder)?
) : () -> ObserveWebServerStartedUseCase? {
    /**
     * Returns non-null, narrowing the nullable function type.
     */
    override fun invoke(): ObserveWebServerStartedUseCase {
        return thisInject.get<ObserveWebServerStartedUseCase>(qualifier, parameters)
    }
}
