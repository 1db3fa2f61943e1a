/*
 * Builds a ChatWebViewListenerImpl whose only input is the ChatStateUpdater resolved from a Koin
 * scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.chat.ChatStateUpdater
import org.nortador.desktopapp.coresdk.chat.impl.ChatWebViewListenerImpl

internal object ChatWebViewListenerImplFactory :
    (Scope, ParametersHolder) -> ChatWebViewListenerImpl {
    /**
     * The bridge and KCEF view factories request the same unqualified ChatStateUpdater binding, so
     * all three get whatever that binding yields.
     */
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder
    ): ChatWebViewListenerImpl = ChatWebViewListenerImpl(
        scope.get(
            clazz = ChatStateUpdater::class,
            qualifier = null,
            parameters = null
        )
    )
}
