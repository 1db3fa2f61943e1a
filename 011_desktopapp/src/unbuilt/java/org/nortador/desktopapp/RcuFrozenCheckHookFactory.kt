/*
 * Builds the RCUFrozenCheckHook from the key event propagator of the scope's KeyEventProcessor, a
 * fixed remote ping interval and RcuFrozenCheckHookCallback as its callback.
 */
package org.nortador.desktopapp

import kotlin.time.Duration.Companion.seconds
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.startup.impl.RCUFrozenCheckHook

internal object RcuFrozenCheckHookFactory : Function2<Scope, ParametersHolder, RCUFrozenCheckHook> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): RCUFrozenCheckHook {
        val keyEventPropagator = scope.get<KeyEventProcessor>().keyEventPropagator
        // The ping interval is passed in milliseconds, so 30 seconds arrives as 30000.
        return RCUFrozenCheckHook(
            keyEventPropagator = keyEventPropagator,
            remotePingInterval = 30.seconds.inWholeMilliseconds,
            callback = RcuFrozenCheckHookCallback,
        )
    }
}
