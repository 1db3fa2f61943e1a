/*
 * Builds a LoggingEventDaoTransitionImpl, giving it the "modern_preferences" binding, the entity
 * store wrapped in a lazy, and one further dependency found by type.
 */
package org.nortador.desktopapp

import kotlin.LazyThreadSafetyMode
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.transitionimpl.LoggingEventDaoTransitionImpl

internal object LoggingEventDaoTransitionFactory : (Scope, ParametersHolder) -> LoggingEventDaoTransitionImpl {
    override fun invoke(scope: Scope, params: ParametersHolder): LoggingEventDaoTransitionImpl {
        // The store is fetched on first read of the lazy, under a lock, with no qualifier or
        // parameters.
        return LoggingEventDaoTransitionImpl(
            scope.get(named("modern_preferences")),
            lazy(LazyThreadSafetyMode.SYNCHRONIZED, LoggingEventDaoProvider(scope, null, null)),
            scope.get()
        )
    }
}
