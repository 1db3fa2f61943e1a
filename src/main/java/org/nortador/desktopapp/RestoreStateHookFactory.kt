/*
 * Builds RestoreStateHook with the scope's RefreshTokenProvider and a schedule taken from
 * authWorkerSchedule in StageConfig, which is read as minutes.
 */
package org.nortador.desktopapp

import kotlin.time.Duration.Companion.minutes
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.RefreshTokenProvider
import org.nortador.desktopapp.startup.impl.RestoreStateHook

internal object RestoreStateHookFactory : (Scope, ParametersHolder) -> RestoreStateHook {
    override fun invoke(scope: Scope, parameters: ParametersHolder): RestoreStateHook {
        // Named arguments keep the two values apart. An authWorkerSchedule of 15, for example,
        // becomes 900000 ms for scheduleInMs.
        return RestoreStateHook(
            refreshTokenProvider = scope.get<RefreshTokenProvider>(),
            scheduleInMs = scope.get<StageConfig>().applicationConfig.authWorkerSchedule.minutes.inWholeMilliseconds
        )
    }
}
