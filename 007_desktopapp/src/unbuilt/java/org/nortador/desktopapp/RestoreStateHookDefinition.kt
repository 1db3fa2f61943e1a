/*
 * Koin definition building RestoreStateHook from the RefreshTokenProvider and the configured auth
 * worker schedule.
 */
package org.nortador.desktopapp

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.koin.core.definition.Definition
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.RefreshTokenProvider
import org.nortador.desktopapp.startup.impl.RestoreStateHook

/**
 * authWorkerSchedule is read as minutes and passed on as whole milliseconds, so a value of 15
 * becomes 900,000.
 */
private val RestoreStateHookDefinition: Definition<RestoreStateHook> = {
    RestoreStateHook(
        get<RefreshTokenProvider>(),
        get<StageConfig>().applicationConfig.authWorkerSchedule.toDuration(DurationUnit.MINUTES).inWholeMilliseconds
    )
}
