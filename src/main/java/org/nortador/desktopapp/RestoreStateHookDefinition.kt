/*
 * Builds the RestoreStateHook, which takes the refresh token provider and a schedule converted
 * from minutes to milliseconds.
 */
package org.nortador.desktopapp

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.RefreshTokenProvider
import org.nortador.desktopapp.startup.impl.RestoreStateHook

internal object RestoreStateHookDefinition : (Scope, ParametersHolder) -> RestoreStateHook {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): RestoreStateHook {
        // authWorkerSchedule is read as minutes, so a value of 15 becomes 900,000 ms, and a
        // negative value stays negative after conversion.
        return RestoreStateHook(
            refreshTokenProvider = scope.get<RefreshTokenProvider>(),
            scheduleInMs = scope.get<StageConfig>().applicationConfig.authWorkerSchedule
                .toDuration(DurationUnit.MINUTES).inWholeMilliseconds
        )
    }
}
