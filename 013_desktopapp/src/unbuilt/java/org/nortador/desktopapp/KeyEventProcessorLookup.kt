/*
 * Turns a Koin scope, an optional qualifier and an optional parameter factory into a no-argument
 * function that returns a KeyEventProcessor.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor

/**
 * Koin lookup helper for [KeyEventProcessor].
 */
class KeyEventProcessorLookup(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> KeyEventProcessor {
    /**
     * Looks the instance up through the scope on every call; this class keeps no result of its
     * own.
     */
    override fun invoke(): KeyEventProcessor = scope.get(qualifier, parameters)
}
