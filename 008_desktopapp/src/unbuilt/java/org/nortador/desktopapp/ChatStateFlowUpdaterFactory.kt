/*
 * Builds a ChatStateFlowUpdater around the ChatStateFlow resolved from the same Koin scope, so a
 * ChatStateFlow definition must be registered there.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.chat.ChatStateFlow
import org.nortador.desktopapp.coresdk.chat.ChatStateFlowUpdater

internal object ChatStateFlowUpdaterFactory :
    (Scope, ParametersHolder) -> ChatStateFlowUpdater {
    /**
     * The lookup uses the unqualified binding, and Koin throws if none exists.
     */
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder
    ): ChatStateFlowUpdater = ChatStateFlowUpdater(
        scope.get(
            clazz = ChatStateFlow::class,
            qualifier = null,
            parameters = null
        )
    )
}
