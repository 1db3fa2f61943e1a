/*
 * Builds an OpenSupportInformationPageImpl by resolving seven dependencies from the given Koin
 * scope and passing them positionally. They are the stage config, localization service, device
 * data DAO, static and live USB remote info providers, battery-level use case and diagnostic
 * service. The parameters holder is unused.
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

class OpenSupportInformationPageFactory : (Scope, ParametersHolder) -> OpenSupportInformationPageImpl {

    override fun invoke(scope: Scope, parameters: ParametersHolder): OpenSupportInformationPageImpl {
        // Each get names its type explicitly because no typed local exists to infer it from.
        // Kotlin evaluates the arguments left to right, so the lookups run in constructor order.
        return OpenSupportInformationPageImpl(scope.get<StageConfig>(),scope.get<LocalizationService>(),scope.get<DeviceDataDao>(),scope.get<USBStaticRemoteInfoProvider>(),scope.get<USBRemoteInfoProvider>(),scope.get<ObserveRcuBatteryLevelUseCase>(), scope.get<DiagnosticService>())

    }
}
