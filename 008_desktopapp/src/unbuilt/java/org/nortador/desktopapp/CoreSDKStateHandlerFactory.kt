/*
 * Picks how to build the CoreSDKStateHandler from the product type saved in the persistent config.
 * Both known products get the same handler, built from scope dependencies, while an unset product
 * type makes resolution fail.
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
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.storage.getOrDefault

object CoreSDKStateHandlerFactory : Function2<Scope, ParametersHolder, CoreSDKStateHandler> {
    override fun invoke(scope: Scope, params: ParametersHolder): CoreSDKStateHandler {
        // The config is read each time this runs, so a request made while the stored type maps to
        // UNDEFINED goes to the exception branch.
        val productType = scope.get<PersistentConfigDao>().get().productType
        return when (productType.getOrDefault()) {
            // NEMO and SOLO share this branch. The scope itself is also wrapped in
            // CoreSDKStateHandlerScopeProvider and passed as the last argument.
            ProductType.NEMO, ProductType.SOLO -> CoreSDKStateHandler(scope.get<InternalBrowserAgent>(), scope.get<AuthProvider>(), scope.get<KeyEventProcessor>(), scope.get<PersistentConfigDao>(),
                scope.get<TokenDataDao>(), scope.get<ClientCore>(), scope.get<AgentRepository>(), scope.get<ChatState>(), scope.get<StageConfig>(), scope.get<ShortcutService>(), CoreSDKStateHandlerScopeProvider(scope) )
            // The when has no else branch, so it must cover every ProductType value, and a new
            // value needs a branch here.
            ProductType.UNDEFINED -> throw Exception("StateHandler cannot be get without setting NEMO or SOLO")
        }
    }
}
