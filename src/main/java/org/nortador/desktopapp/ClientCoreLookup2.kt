/*
 * Wraps a Koin lookup of ClientCore as a no-argument function, resolving it at call time.
 */
package org.nortador.desktopapp

import kotlin.jvm.functions.Function0
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore

class ClientCoreLookup2(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<ClientCore> {
    override fun invoke(): ClientCore {
        // A null qualifier selects the unqualified definition; parameters pass through unchanged.
        return scope.get<ClientCore>(
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
