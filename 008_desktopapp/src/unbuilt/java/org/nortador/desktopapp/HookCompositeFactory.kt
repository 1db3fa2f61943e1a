/*
 * Builds the startup HookComposite from a fixed list of hooks. Most hooks are resolved whole from
 * the Koin scope. The update-check and firmware-sync hooks are built by hand so their polling
 * intervals can be read from the application config in StageConfig and converted to milliseconds.
 * The object's function type matches the shape of a Koin definition, so it can be registered as
 * the factory for HookComposite.
 */
package org.nortador.desktopapp

import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.service.MsixInstallationInformation
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.startup.Hook
import org.nortador.desktopapp.startup.HookComposite
import org.nortador.desktopapp.startup.impl.CheckForUpdatesHook
import org.nortador.desktopapp.startup.impl.FetchRemoteConfigHook
import org.nortador.desktopapp.startup.impl.FirmwareUpdatesSyncHook
import org.nortador.desktopapp.startup.impl.RCUBatteryLevelHook
import org.nortador.desktopapp.startup.impl.RCUFrozenCheckHook
import org.nortador.desktopapp.startup.impl.ResourceUsageHook
import org.nortador.desktopapp.startup.impl.RestoreStateHook
import org.nortador.desktopapp.startup.impl.SetMacOsStartupItemOneShotHook
import org.nortador.desktopapp.startup.impl.ShortcutHook
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

/**
 * Stateless singleton. Every call builds a new HookComposite with new CheckForUpdatesHook and
 * FirmwareUpdatesSyncHook instances, while the other hooks are whatever the scope provides.
 */
internal object HookCompositeFactory : (Scope, ParametersHolder) -> HookComposite {
    /**
     * The update period is read as minutes and the firmware period as hours. A setting of 5
     * therefore becomes 300000 ms, and a setting of 24 becomes 86400000 ms, before reaching the
     * constructors.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): HookComposite {
        // The list order is the order in which the hooks are handed to HookComposite, with
        // RestoreStateHook placed first.
        return HookComposite(
            listOf<Hook>(
                scope.get<RestoreStateHook>(),
                CheckForUpdatesHook(
                    scope.get<StageConfig>(),
                    scope.get<UpdateService>(),
                    scope.get<RequestAttentionNotificationUseCase>(),
                    scope.get<StatusDiagnosticEvents>(),
                    scope.get<MsixInstallationInformation>(),
                    scope.get<StageConfig>().applicationConfig.checkForUpdatesPeriod.minutes.inWholeMilliseconds,
                ),
                FirmwareUpdatesSyncHook(
                    scope.get<StageConfig>(),
                    scope.get<RemoteConfig>(),
                    scope.get<FirmwareUpdateService>(),
                    scope.get<ObserveDongleConnectionStateUseCase>(),
                    scope.get<StageConfig>().applicationConfig.checkForFirmwareUpdatesHoursPeriod.hours.inWholeMilliseconds
                ),
                scope.get<RCUFrozenCheckHook>(),
                scope.get<ResourceUsageHook>(),
                scope.get<ShortcutHook>(),
                scope.get<FetchRemoteConfigHook>(),
                scope.get<RCUBatteryLevelHook>(),
                scope.get<SetMacOsStartupItemOneShotHook>(),
            )
        )
    }
}
