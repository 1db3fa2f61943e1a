/*
 * Assembles the support information page adapter from seven collaborators taken from the Koin
 * scope: stage and localization settings, stored device data, two USB remote information
 * providers, a battery level use case and a diagnostic service. The result is returned as Any, so
 * the caller casts it to the type it expects.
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

class OpenSupportInformationPageImplFactory : Function2<Scope, ParametersHolder, Any> {
    /**
     * Lookup parameters go unused. If the scope has no definition for one of these types, the
     * matching get call fails before the page is built.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any {
        val stageConfig = scope.get<StageConfig>()
        val localizationService = scope.get<LocalizationService>()
        val deviceDataDao = scope.get<DeviceDataDao>()
        val usbStaticRemoteInfoProvider = scope.get<USBStaticRemoteInfoProvider>()
        val usbRemoteInfoProvider = scope.get<USBRemoteInfoProvider>()
        val observeRcuBatteryLevelUseCase = scope.get<ObserveRcuBatteryLevelUseCase>()
        val diagnosticsService = scope.get<DiagnosticService>()
        return OpenSupportInformationPageImpl(
            stageConfig,
            localizationService,
            deviceDataDao,
            usbStaticRemoteInfoProvider,
            usbRemoteInfoProvider,
            observeRcuBatteryLevelUseCase,
            diagnosticsService,
        )
    }
}
