/*
 * Defers resolving ClientCore until invoke; each call repeats the lookup in the captured scope by
 * qualifier, passing the parameters lambda on without calling it.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore

private class ClientCoreInject(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<ClientCore> {
    override fun invoke(): ClientCore = scope.get(ClientCore::class, qualifier, parameters)
}
