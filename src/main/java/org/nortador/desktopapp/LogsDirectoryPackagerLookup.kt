/*
 * Resolves a LogsDirectoryPackager lazily for a Koin component: a scope component looks it up in
 * its own scope, and any other component uses the root scope of its Koin instance.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.log.LogsDirectoryPackager

private class LogsDirectoryPackagerLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<LogsDirectoryPackager> {
    /**
     * Each call repeats the lookup, so no result is kept here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): LogsDirectoryPackager = when (component) {
        is KoinScopeComponent ->
            component.scope.get(LogsDirectoryPackager::class, qualifier, parameters)
        else ->
            component.getKoin().scopeRegistry.rootScope.get(LogsDirectoryPackager::class, qualifier, parameters)
    }
}
