/*
 * Supplies a ChatStateFlow for a Koin scope; each invocation constructs a new one with no
 * arguments and reads nothing from the scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.chat.ChatStateFlow

internal object ChatStateFlowFactory : (Scope, ParametersHolder) ->
ChatStateFlow {
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder
    ): ChatStateFlow = ChatStateFlow(
    )
}
