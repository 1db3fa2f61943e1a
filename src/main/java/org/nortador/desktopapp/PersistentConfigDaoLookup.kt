/*
 * Fetches a PersistentConfigDao from Koin for a component, using its own scope when it is a scope
 * component and the root scope in every other case.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.storage.PersistentConfigDao

/**
 * The qualifier and parameter factory pass unchanged to Koin's get, which throws if no definition
 * matches; the result is typed Any and needs a cast.
 */
internal class PersistentConfigDaoLookup(private val inject: KoinComponent, private val qualifier: Qualifier?, private val parameters: () -> ParametersHolder): () -> Any {
    // Scoped components resolve from their own scope, all others from the root scope
    override fun invoke(): Any = (when (inject){
        is KoinScopeComponent -> {  inject.scope.get (PersistentConfigDao::class, qualifier, parameters) }
        else -> { inject.getKoin().scopeRegistry.rootScope.get(PersistentConfigDao::class, qualifier, parameters)}
    })

}
