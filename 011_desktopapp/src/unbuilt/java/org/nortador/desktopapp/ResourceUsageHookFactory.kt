/*
 * Creates a ResourceUsageHook with a fixed check interval, resolving nothing from the Koin scope.
 */
package org.nortador.desktopapp

import kotlin.time.Duration.Companion.minutes
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.startup.impl.ResourceUsageHook

internal object ResourceUsageHookFactory : Function2<Scope, ParametersHolder, ResourceUsageHook> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): ResourceUsageHook {
        // One minute is handed over as milliseconds, so the hook receives 60000.
        return ResourceUsageHook(checkInterval = 1.minutes.inWholeMilliseconds)
    }
}
