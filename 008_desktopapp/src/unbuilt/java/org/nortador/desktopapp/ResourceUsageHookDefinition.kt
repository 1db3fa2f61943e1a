/*
 * Builds a ResourceUsageHook from one minute expressed as a raw millisecond count.
 */
package org.nortador.desktopapp

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.startup.impl.ResourceUsageHook

internal object ResourceUsageHookDefinition : (Scope, ParametersHolder) -> ResourceUsageHook {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ResourceUsageHook {
        // Converting one minute through Duration gives 60000 as a Long.
        return ResourceUsageHook(1.toDuration(DurationUnit.MINUTES).inWholeMilliseconds)
    }
}
