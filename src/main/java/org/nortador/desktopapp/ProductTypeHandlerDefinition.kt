/*
 * Builds a ProductTypeHandler for Koin from three dependencies resolved in the calling scope: the
 * StateHandler, the PersistentConfigDao interface and the InternalBrowserAgent.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.state.ProductTypeHandler
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.PersistentConfigDao

internal object ProductTypeHandlerDefinition : (Scope, ParametersHolder) -> ProductTypeHandler {

    override fun invoke(scopeInstance: Scope, parameters: ParametersHolder): ProductTypeHandler {
        val stateHandler = scopeInstance.get<StateHandler>()
        // The DAO is requested by its interface type, so the handler gets whatever implementation
        // the scope binds to PersistentConfigDao.
        val persistentConfigDao = scopeInstance.get<PersistentConfigDao>()
        val internalBrowserAgent = scopeInstance.get<InternalBrowserAgent>()
        return ProductTypeHandler(stateHandler, persistentConfigDao, internalBrowserAgent)
    }
}
