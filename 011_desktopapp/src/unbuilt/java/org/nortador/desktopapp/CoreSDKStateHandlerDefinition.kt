/*
 * Chooses how to build the CoreSDKStateHandler from the product type stored in the persistent
 * config. NEMO and SOLO get the same handler, wired from ten dependencies resolved in the scope
 * plus a callback. UNDEFINED aborts resolution with an exception.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.auth.AuthProvider
import org.nortador.desktopapp.coresdk.chat.ChatState
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.coresdk.state.CoreSDKStateHandler
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.startup.impl.RestoreStateHook
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.getOrDefault
import org.nortador.desktopapp.storage.TokenDataDao

internal object CoreSDKStateHandlerDefinition : (Scope, ParametersHolder) -> CoreSDKStateHandler {
    override fun invoke(scope: Scope, parameters: ParametersHolder): CoreSDKStateHandler {
        val persistentConfigDao = scope.get<PersistentConfigDao>()
        // The config is read each time this definition runs, so the product type in effect at
        // resolution time decides the outcome.
        val config = persistentConfigDao.get()
        val productType = getOrDefault(config.productType)
        // This when is used as a value with no else branch, so every ProductType case must be
        // handled here for the code to compile.
        return when (productType) {
            // NEMO and SOLO share one construction. The final lambda resolves RestoreStateHook
            // only when the handler calls it, not while the handler is being built.
            ProductType.NEMO, ProductType.SOLO -> CoreSDKStateHandler(
                scope.get<InternalBrowserAgent>(),
                scope.get<AuthProvider>(),
                scope.get<KeyEventProcessor>(),
                scope.get<PersistentConfigDao>(),
                scope.get<TokenDataDao>(),
                scope.get<ClientCore>(),
                scope.get<AgentRepository>(),
                scope.get<ChatState>(),
                scope.get<StageConfig>(),
                scope.get<ShortcutService>(),
                { scope.get<RestoreStateHook>().interruptDelay() }
            )
            // Resolving the handler before NEMO or SOLO is set in the config fails here, and the
            // exception leaves through the Koin lookup.
            ProductType.UNDEFINED -> throw Exception("StateHandler cannot be get without setting NEMO or SOLO")
        }
    }
}
