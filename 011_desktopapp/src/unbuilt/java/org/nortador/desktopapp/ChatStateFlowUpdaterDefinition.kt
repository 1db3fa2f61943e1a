/*
 * Koin definition that wraps the scope's ChatStateFlow in a new ChatStateFlowUpdater.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.chat.ChatStateFlow
import org.nortador.desktopapp.coresdk.chat.ChatStateFlowUpdater

/**
 * Caller parameters are ignored, so the updater gets whatever ChatStateFlow the scope resolves.
 */
internal val ChatStateFlowUpdaterDefinition = {
    s: Scope, _: ParametersHolder -> ChatStateFlowUpdater(s.get<ChatStateFlow>())
}
