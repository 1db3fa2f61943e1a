/*
 * Builds a TokenDataDaoTransitionImpl; its first and third arguments are resolved at once, while
 * the entity store is deferred behind a lazy value.
 */
package org.nortador.desktopapp

import kotlin.LazyThreadSafetyMode
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.transitionimpl.TokenDataDaoTransitionImpl

internal object TokenDataDaoTransitionFactory : (Scope, ParametersHolder) -> TokenDataDaoTransitionImpl {
    override fun invoke(scope: Scope, params: ParametersHolder): TokenDataDaoTransitionImpl {
        // The lazy calls TokenDataDaoProvider at most once, even under concurrent first access.
        return TokenDataDaoTransitionImpl(
            scope.get(named("modern_preferences")),
            lazy(LazyThreadSafetyMode.SYNCHRONIZED, TokenDataDaoProvider(scope, null, null)),
            scope.get()
            )
    }
}
