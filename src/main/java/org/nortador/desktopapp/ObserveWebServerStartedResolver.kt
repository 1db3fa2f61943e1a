/*
 * Fetches the ObserveWebServerStartedUseCase from Koin on each call and hands it back as Any;
 * ObserveWebServerStartedInjector keeps the first result.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase

public class ObserveWebServerStartedResolver(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: () -> ParametersHolder
) : () -> Any {
    @Suppress("RemoveExplicitTypeArguments")
    override fun invoke(): Any {
        // A scoped caller gets the definition from its own scope, so scope-bound instances are
        // used.
        if (thisInject is KoinScopeComponent) {
            return thisInject.scope.get<ObserveWebServerStartedUseCase>(
                clazz = ObserveWebServerStartedUseCase::class,
                qualifier = qualifier,
                parameters = parameters
            )
        }

        // Unscoped callers, including the injector, read from the root scope; the parameter lambda
        // is passed on unevaluated for Koin to call.
        return thisInject.getKoin().scopeRegistry.rootScope.get<ObserveWebServerStartedUseCase>(
            clazz = ObserveWebServerStartedUseCase::class,
            qualifier = qualifier,
            parameters = parameters
        )

    }
}
