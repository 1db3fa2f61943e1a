/*
 * Resolves ClientCore from a Koin scope only when invoked, letting holders of this function defer
 * the lookup.
 */
package org.nortador.desktopapp

import kotlin.jvm.functions.Function0
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore

class ClientCoreLookup(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<ClientCore> {
    override fun invoke(): ClientCore {
        // Every call repeats the lookup; Koin throws if nothing matches.
        return scope.get<ClientCore>(
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
