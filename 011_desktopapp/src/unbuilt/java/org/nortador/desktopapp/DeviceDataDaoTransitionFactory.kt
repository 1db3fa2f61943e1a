/*
 * Builds a DeviceDataDaoTransitionImpl for the scope, handing it the entity store only as a lazy
 * value, so the store is not resolved when the DAO is built.
 */
package org.nortador.desktopapp

import kotlin.LazyThreadSafetyMode
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.transitionimpl.DeviceDataDaoTransitionImpl

internal object DeviceDataDaoTransitionFactory : (Scope, ParametersHolder) -> DeviceDataDaoTransitionImpl {
    override fun invoke(scope: Scope, params: ParametersHolder): DeviceDataDaoTransitionImpl {
        // SYNCHRONIZED mode means concurrent first reads still resolve the unqualified store
        // exactly once.
        return DeviceDataDaoTransitionImpl(
            scope.get(named("modern_preferences")),
            lazy(LazyThreadSafetyMode.SYNCHRONIZED, DeviceDataDaoProvider(scope, null, null)),
            scope.get()
        )
    }
}
