/*
 * Deferred lookup for KeyEventProcessor. It keeps a Koin scope, an optional qualifier and an
 * optional parameter definition, and resolves the processor from the scope each time it is
 * invoked.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor

class KeyEventProcessorGetter(val scope : Scope, val qualifier : Qualifier?, val parameters : ParametersDefinition?) : () -> KeyEventProcessor {

    override fun invoke(): KeyEventProcessor {

        return scope.get(KeyEventProcessor::class, qualifier, parameters)

    }

}
