/*
 * Koin definition that creates a ChatWebViewListenerImpl around the scope's ChatStateUpdater.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.chat.ChatStateUpdater
import org.nortador.desktopapp.coresdk.chat.impl.ChatWebViewListenerImpl

/**
 * Parameters are unused; the listener gets the ChatStateUpdater that the bridge and chat view
 * definitions also request.
 */
internal val ChatWebViewListenerImplDefinition = {
    s: Scope, _: ParametersHolder -> ChatWebViewListenerImpl(s.get<ChatStateUpdater>())
}
