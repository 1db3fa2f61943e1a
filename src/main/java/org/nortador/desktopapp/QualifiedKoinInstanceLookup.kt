/*
 * Lazily resolves an instance for a Koin component, keyed by Any and the stored qualifier.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

private class QualifiedKoinInstanceLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // A scope component supplies its own scope, while any other component falls back to the
        // root scope of its Koin instance; this is checked anew on every invoke.
        return when (component) {
            is KoinScopeComponent ->
                component.scope.get(Any::class, qualifier, parameters)
            else ->
                component.getKoin().scopeRegistry.rootScope.get(Any::class, qualifier, parameters)
        }
    }
}
