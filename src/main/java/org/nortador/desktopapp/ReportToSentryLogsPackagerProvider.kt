package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.log.LogsDirectoryPackager

/**
 * Resolves the logs packager from the component's own scope when it is a [KoinScopeComponent],
 * otherwise from the root scope.
 */
internal class ReportToSentryLogsPackagerProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier? = null,
    private val parameters: ParametersDefinition? = null,
) : () -> LogsDirectoryPackager {
    override fun invoke(): LogsDirectoryPackager {
        // A scoped component must resolve from its own scope so scope-bound definitions are
        // visible; any other component falls back to the root scope.
        return if (component is KoinScopeComponent) {
            component.scope.get(LogsDirectoryPackager::class, qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(LogsDirectoryPackager::class, qualifier, parameters)
        }
    }
}
