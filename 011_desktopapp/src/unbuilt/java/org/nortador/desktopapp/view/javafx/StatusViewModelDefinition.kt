/*
 * Builds StatusViewModelImpl from a Koin scope, using the same Scope-and-ParametersHolder function
 * shape as Koin's definition lambda. A single expression resolves each observer and page-opening
 * use case, plus the coroutine scope named "viewModelScope", inline. It hands them by position to
 * the constructor.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.StatusViewModelImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUEventsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUsbAccessUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings
import org.nortador.sharedui.viewmodels.usecases.OpenGetBrowserExtensionPage
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage

@Suppress("FunctionName")
object StatusViewModelDefinition : Function2<Scope, ParametersHolder, StatusViewModelImpl> {
    /**
     * Lookups happen as the arguments are evaluated, left to right, so the first missing
     * definition throws before later ones are resolved and no view model is created. The result
     * type is the concrete class, so a registration that infers its type from this object binds
     * StatusViewModelImpl itself rather than an interface.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): StatusViewModelImpl =
        StatusViewModelImpl(
            scope.get<ObserveConnectionStateUseCase>(),
            scope.get<ObserveLoginStateUseCase>(),
            scope.get<ObserveDongleConnectionStateUseCase>(),
            scope.get<ObserveBrowserExtensionConnectionStateUseCase>(),
            scope.get<ObserveAccessibilityPermissionsUseCase>(),
            scope.get<ObserveUsbAccessUseCase>(),
            scope.get<ObserveWebServerStartedUseCase>(),
            scope.get<ObserveRcuBatteryLevelUseCase>(),
            scope.get<OpenGetBrowserExtensionPage>(),
            scope.get<OpenLoginPage>(),
            scope.get<OpenAccessibilitySettings>(),
            scope.get<ObserveMicrophonePermissionsStateUseCase>(),
            scope.get<ObserveRCUEventsUseCase>(),
            scope.get<CoroutineScope>(named("viewModelScope")),
        )
}
