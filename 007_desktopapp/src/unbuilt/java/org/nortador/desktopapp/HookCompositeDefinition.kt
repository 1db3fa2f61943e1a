/*
 * Assembles the startup HookComposite from a fixed list of eight hooks, kept in the order written.
 * Six hooks come ready-made from Koin. The update-check and firmware-sync hooks are constructed
 * here so that their configured periods can be turned into millisecond intervals.
 */
package org.nortador.desktopapp

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.koin.core.definition.Definition
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.startup.Hook
import org.nortador.desktopapp.startup.HookComposite
import org.nortador.desktopapp.startup.impl.CheckForUpdatesHook
import org.nortador.desktopapp.startup.impl.FirmwareUpdatesSyncHook
import org.nortador.desktopapp.startup.impl.RCUBatteryLevelHook
import org.nortador.desktopapp.startup.impl.RCUFrozenCheckHook
import org.nortador.desktopapp.startup.impl.RestoreStateHook
import org.nortador.desktopapp.startup.impl.ResourceUsageHook
import org.nortador.desktopapp.startup.impl.SetMacOsStartupItemOneShotHook
import org.nortador.desktopapp.startup.impl.ShortcutHook
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase

/**
 * The config periods carry no unit of their own: checkForUpdatesPeriod is read as minutes and
 * checkForFirmwareUpdatesHoursPeriod as hours, and each is converted through kotlin.time to whole
 * milliseconds. For example, 30 becomes 1,800,000 ms and 24 becomes 86,400,000 ms. A hook's
 * position in the list is the order in which HookComposite receives it, so moving entries changes
 * that sequence.
 */
private val HookCompositeDefinition: Definition<HookComposite> = {
    HookComposite(
        listOf<Hook>(
            get<RestoreStateHook>(),
            CheckForUpdatesHook(
                get<StageConfig>(),
                get<UpdateService>(),
                get<StageConfig>().applicationConfig.checkForUpdatesPeriod.toDuration(DurationUnit.MINUTES).inWholeMilliseconds
            ),
            FirmwareUpdatesSyncHook(
                get<StageConfig>(),
                get<FirmwareUpdateService>(),
                get<ObserveDongleConnectionStateUseCase>(),
                get<StageConfig>().applicationConfig.checkForFirmwareUpdatesHoursPeriod.toDuration(DurationUnit.HOURS).inWholeMilliseconds
            ),
            get<RCUFrozenCheckHook>(),
            get<ResourceUsageHook>(),
            get<ShortcutHook>(),
            get<RCUBatteryLevelHook>(),
            get<SetMacOsStartupItemOneShotHook>()
        )
    )
}
