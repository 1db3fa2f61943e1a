/*
 * Builds a ProductTypeHandler from the StateHandler, persistent config DAO and internal browser
 * agent in the Koin scope. StateHandler is resolved by interface type, so whichever binding the
 * scope holds is used.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.state.ProductTypeHandler
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.PersistentConfigDao

internal object ProductTypeHandlerDefinition : (Scope, ParametersHolder) -> ProductTypeHandler {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ProductTypeHandler {
        return ProductTypeHandler(scope.get<StateHandler>(), scope.get<PersistentConfigDao>(), scope.get<InternalBrowserAgent>())
    }
}
