/*
 * Koin definition that assembles an OpenSupportInformationPageImpl from seven dependencies
 * resolved out of the calling scope. These are stage config, localization, device data storage,
 * the static and the other USB remote info providers, ObserveRcuBatteryLevelUseCase and the
 * diagnostic service.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.service.DiagnosticService
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.view.javafx.adapters.OpenSupportInformationPageImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase

class OpenSupportInformationPageDefinition : Function2<Scope, ParametersHolder, Any> {

    /**
     * Each USB provider is looked up by its own type, so each needs its own registration; the
     * arguments follow the constructor's positional order.
     */
    override fun invoke(scope: Scope, it: ParametersHolder): Any = OpenSupportInformationPageImpl(
        scope.get<StageConfig>(),
        scope.get<LocalizationService>(),
        scope.get<DeviceDataDao>(),
        scope.get<USBStaticRemoteInfoProvider>(),
        scope.get<USBRemoteInfoProvider>(),
        scope.get<ObserveRcuBatteryLevelUseCase>(),
        scope.get<DiagnosticService>()
    )
}
