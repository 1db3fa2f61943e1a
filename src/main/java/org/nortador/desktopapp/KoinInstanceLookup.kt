/*
 * Resolves an instance lazily on behalf of a Koin component, and checks on every invoke which
 * scope to ask based on the component's kind.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

private class KoinInstanceLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<Any?> {
    /**
     * The request is keyed by Any plus the qualifier, so the result is whatever definition Koin
     * holds under that key; the parameters lambda is forwarded as is.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // Scoped components resolve from their own scope, all others from the root scope.
        return when (component) {
            is KoinScopeComponent ->
                component.scope.get(Any::class, qualifier, parameters)
            else ->
                component.getKoin().scopeRegistry.rootScope.get(Any::class, qualifier, parameters)
        }
    }
}
