/*
 * Fetches a KeyEventProcessor from a Koin scope on each invocation, with qualifier and parameters
 * fixed at construction.
 */
package org.nortador.desktopapp

import kotlin.jvm.functions.Function0
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor

class KeyEventProcessorLookup(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<KeyEventProcessor> {
    override fun invoke(): KeyEventProcessor {
        // If no definition matches, Koin throws instead of returning null.
        return scope.get<KeyEventProcessor>(
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
