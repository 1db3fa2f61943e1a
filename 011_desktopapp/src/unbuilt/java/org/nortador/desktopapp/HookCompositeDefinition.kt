/*
 * Builds the startup HookComposite from seven hooks obtained through the Koin scope. Five hooks
 * come straight from scope.get. The two update hooks are built here because their periods must
 * first be converted from StageConfig units into milliseconds.
 */
package org.nortador.desktopapp

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.startup.HookComposite
import org.nortador.desktopapp.startup.impl.CheckForUpdatesHook
import org.nortador.desktopapp.startup.impl.FirmwareUpdatesSyncHook
import org.nortador.desktopapp.startup.impl.RCUFrozenCheckHook
import org.nortador.desktopapp.startup.impl.ResourceUsageHook
import org.nortador.desktopapp.startup.impl.RestoreStateHook
import org.nortador.desktopapp.startup.impl.SetMacOsStartupItemOneShotHook
import org.nortador.desktopapp.startup.impl.ShortcutHook

/**
 * Each invocation resolves every dependency anew from the given scope; if a definition is missing,
 * scope.get throws and no composite is returned.
 */
internal object HookCompositeDefinition : (Scope, ParametersHolder) -> HookComposite {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): HookComposite {
        // The list is built in this order: restore state, app updates, firmware updates, frozen
        // remote check, resource usage, shortcuts, then the macOS startup item. Periods are whole
        // milliseconds, so an update period of 60 minutes gives 3,600,000 and a firmware period of
        // 24 hours gives 86,400,000.
        return HookComposite(
            listOf(
                scope.get<RestoreStateHook>(),
                CheckForUpdatesHook(
                    config = scope.get<StageConfig>(),
                    updateService = scope.get<UpdateService>(),
                    periodMillis = scope.get<StageConfig>().applicationConfig.checkForUpdatesPeriod
                        .toDuration(DurationUnit.MINUTES).inWholeMilliseconds
                ),
                FirmwareUpdatesSyncHook(
                    config = scope.get<StageConfig>(),
                    firmwareUpdateService = scope.get<FirmwareUpdateService>(),
                    periodMillis = scope.get<StageConfig>().applicationConfig.checkForFirmwareUpdatesHoursPeriod
                        .toDuration(DurationUnit.HOURS).inWholeMilliseconds
                ),
                scope.get<RCUFrozenCheckHook>(),
                scope.get<ResourceUsageHook>(),
                scope.get<ShortcutHook>(),
                scope.get<SetMacOsStartupItemOneShotHook>()
            )
        )
    }
}
