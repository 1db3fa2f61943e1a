/*
 * Turns a Koin scope lookup of KeyEventProcessor into a zero-argument function, deferring
 * resolution until invoke is called.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor

class KeyEventProcessorProvider(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<KeyEventProcessor> {
    /**
     * Every call resolves again with the stored qualifier and parameters. It does not cache the
     * processor.
     */
    override fun invoke(): KeyEventProcessor = scope.get(qualifier, parameters)
}
