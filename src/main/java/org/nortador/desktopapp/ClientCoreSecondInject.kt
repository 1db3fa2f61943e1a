/*
 * Resolves ClientCore lazily: nothing is cached here, so each invoke asks the captured scope
 * again, using the stored qualifier and parameters lambda.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore

private class ClientCoreSecondInject(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<ClientCore> {
    override fun invoke(): ClientCore = scope.get(ClientCore::class, qualifier, parameters)
}
