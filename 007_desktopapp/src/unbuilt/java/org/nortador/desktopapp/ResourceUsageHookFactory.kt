/*
 * Builds a ResourceUsageHook whose only argument is one minute converted to whole milliseconds,
 * 60000. The scope and parameters are unused.
 */
package org.nortador.desktopapp

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.startup.impl.ResourceUsageHook

internal object ResourceUsageHookFactory : (Scope, ParametersHolder) -> ResourceUsageHook {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ResourceUsageHook =
        ResourceUsageHook(1.toDuration(DurationUnit.MINUTES).inWholeMilliseconds)
}
