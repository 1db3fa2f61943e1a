/*
 * Builds an RCUFrozenCheckHook from the Koin scope. It takes the key event propagator from the
 * scoped KeyEventProcessor, converts 30 seconds to 30000 milliseconds for the timeout, and passes
 * RcuFrozenCheckCallback.
 */
package org.nortador.desktopapp

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.startup.impl.RCUFrozenCheckHook

internal object RcuFrozenCheckHookFactory : (Scope, ParametersHolder) -> RCUFrozenCheckHook {
    /**
     * The parameters are ignored, and KeyEventProcessor is resolved again on each call.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): RCUFrozenCheckHook =
        RCUFrozenCheckHook(
            keyEventPropagator = scope.get<KeyEventProcessor>().keyEventPropagator,
            responseTimeoutDuration = 30.toDuration(DurationUnit.SECONDS).inWholeMilliseconds,
            onRcuFrozenCallback = RcuFrozenCheckCallback,
        )
}
