/*
 * Resolves a KeyEventProcessor from a Koin scope only when called, acting as a zero-argument
 * function that keeps the scope, optional qualifier and optional parameter definition.
 */
package org.nortador.desktopapp

import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor

internal class KeyEventProcessorGet(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: ParametersDefinition?,
) : Lambda<KeyEventProcessor>(0), Function0<KeyEventProcessor> {
    /**
     * Each call runs a fresh lookup.
     */
    override operator fun invoke(): KeyEventProcessor = scope.get<KeyEventProcessor>(
		 this.qualifier,  this.parameters
	)
}
