/*
 * Turns a scope lookup into a Function0: the KeyEventProcessor is resolved only when invoke runs,
 * every call repeats the lookup, and a null qualifier selects the unqualified definition.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor

private class KeyEventProcessorInject(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<KeyEventProcessor> {
    override fun invoke(): KeyEventProcessor = scope.get(KeyEventProcessor::class, qualifier, parameters)
}
