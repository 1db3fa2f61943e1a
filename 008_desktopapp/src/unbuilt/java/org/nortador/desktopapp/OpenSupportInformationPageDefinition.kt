/*
 * A Koin definition function that builds an OpenSupportInformationPageImpl by resolving its six
 * collaborators from the given scope, in constructor order. The parameters holder is never read,
 * so callers cannot pass values when this is resolved.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.USBStaticDataProvider
import org.nortador.desktopapp.service.DiagnosticService
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.view.javafx.adapters.OpenSupportInformationPageImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase

internal object OpenSupportInformationPageDefinition : (Scope, ParametersHolder) -> OpenSupportInformationPageImpl {
    override fun invoke(scope: Scope, p: ParametersHolder): OpenSupportInformationPageImpl {
        // Each get runs in argument order, and Koin throws at the first type missing from the
        // scope, before any page object exists.
        return OpenSupportInformationPageImpl(
            scope.get<StageConfig>(),
            scope.get<PreferencesFileStorage>(),
            scope.get<DeviceDataDao>(),
            scope.get<USBStaticDataProvider>(),
            scope.get<ObserveRcuBatteryLevelUseCase>(),
            scope.get<DiagnosticService>(),
        )
    }
}
