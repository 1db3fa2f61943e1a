/*
 * Creates an OpenSupportInformationPageImpl as a Koin-style definition function and ignores the
 * supplied parameters. It draws seven dependencies from the scope: stage configuration,
 * localization, device data storage, the static and live USB remote info providers, the RCU
 * battery level use case and the diagnostic service.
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

class OpenSupportInformationPageFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
        // The argument order must match the OpenSupportInformationPageImpl constructor. Each
        // lookup is by type only, so the call throws if any of these seven types has no definition
        // in the scope.
        return OpenSupportInformationPageImpl(
            scope.get<StageConfig>(null, null),
            scope.get<LocalizationService>(null, null),
            scope.get<DeviceDataDao>(null, null),
            scope.get<USBStaticRemoteInfoProvider>(null, null),
            scope.get<USBRemoteInfoProvider>(null, null),
            scope.get<ObserveRcuBatteryLevelUseCase>(null, null),
            scope.get<DiagnosticService>(null, null)
        )
    }
}
