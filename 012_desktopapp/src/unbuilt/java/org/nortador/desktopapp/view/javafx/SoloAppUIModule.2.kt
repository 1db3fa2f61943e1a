/*
 * Registers three Koin factory definitions that build the status, widget and toolbar view models
 * by resolving their dependencies from the Koin scope when a view model is requested. Each
 * definition hands its Scope and parameters to a private builder function. The builder gets each
 * dependency by type with get and passes it positionally to the view model's constructor. All
 * three builders take the CoroutineScope registered under the qualifier viewModelScope, so that
 * binding and every listed type must be defined in some loaded module before any of these view
 * models is requested.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.sharedui.utils.Debouncer
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.StatusViewModelImpl
import org.nortador.sharedui.viewmodels.ToolbarViewModelImpl
import org.nortador.sharedui.viewmodels.WidgetViewModel
import org.nortador.sharedui.viewmodels.usecases.BuzzRemoteUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveChatVisibility
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUEventsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUsbAccessUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings
import org.nortador.sharedui.viewmodels.usecases.OpenChatBotUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenDiagnosticPage
import org.nortador.sharedui.viewmodels.usecases.OpenGetBrowserExtensionPage
import org.nortador.sharedui.viewmodels.usecases.OpenHelpUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage
import org.nortador.sharedui.viewmodels.usecases.OpenPrivacyPolicyPage
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage
import org.nortador.sharedui.viewmodels.usecases.OpenTeacherToolkitPage
import org.nortador.sharedui.viewmodels.usecases.OpenTermsAndConditionsPage
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

// Koin module for the solo app UI. The factory functions below build the status, widget
// and toolbar view models from their use cases.
val soloAppUiModule: Module = module {
    // A factory, not a single, so every request builds a new view model and callers never share
    // one; inside the lambda, this is the resolving Scope and it is the ParametersHolder supplied
    // by the caller.
    factory { createStatusViewModel(this, it) }
    // Also a factory, so each widget view model gets its own dependencies that are built inline,
    // such as its Debouncer.
    factory { createWidgetViewModel(this, it) }
    // The toolbar view model is likewise rebuilt on every request.
    factory { createToolbarViewModel(this, it) }
}
/**
 * Takes only localizationContextFlow from LocalizationService, not the service itself, so the
 * toolbar view model gets just that flow. Arguments are positional and must follow
 * ToolbarViewModelImpl's constructor order. If any requested type has no definition, Koin throws
 * when the toolbar view model is requested, not when the module loads.
 */
private fun createToolbarViewModel(factory: Scope, params: ParametersHolder) = ToolbarViewModelImpl(
    factory.get<OpenChatBotUseCase>(),
    factory.get<OpenHelpUseCase>(),
    factory.get<BuzzRemoteUseCase>(),
    factory.get<ObserveLoginStateUseCase>(),
    factory.get<ObserveWebServerStartedUseCase>(),
    factory.get<OpenLoginPage>(),
    factory.get<OpenLogoutPage>(),
    factory.get<OpenTeacherToolkitPage>(),
    factory.get<OpenTermsAndConditionsPage>(),
    factory.get<OpenPrivacyPolicyPage>(),
    factory.get<OpenDiagnosticPage>(),
    factory.get<OpenSupportInformationPage>(),
    factory.get<QuitAppRequestUseCase>(),
    factory.get<ChangeRegionUseCase>(),
    factory.get<LocalizationService>().localizationContextFlow,
    factory.get<CoroutineScope>(named("viewModelScope")),
)
/**
 * Unlike the other builders, it constructs one dependency directly: a new Debouncer(500L) for each
 * widget view model, so debounce state is never shared between instances.
 */
private fun createWidgetViewModel(factory: Scope, params: ParametersHolder): WidgetViewModel =
    WidgetViewModel(
        factory.get<ObserveRCUEventsUseCase>(),
        factory.get<ObserveWidgetCommandsUseCase>(),
        factory.get<ObserveChatVisibility>(),
        factory.get<HideAppNotificationUseCase>(),
        Debouncer(500L),
        factory.get<UIHelper>(),
        factory.get<CoroutineScope>(named("viewModelScope")),
    )
/**
 * Resolves fifteen dependencies. ObserveLoginStateUseCase, ObserveWebServerStartedUseCase and
 * OpenLoginPage are also requested by the toolbar builder, and ObserveRCUEventsUseCase by the
 * widget builder. Whether they get the same instances depends on how those types are registered.
 */
private fun createStatusViewModel(factory: Scope, params: ParametersHolder): StatusViewModelImpl =
    StatusViewModelImpl(
        factory.get<ObserveConnectionStateUseCase>(),
        factory.get<ObserveLoginStateUseCase>(),
        factory.get<ObserveDongleConnectionStateUseCase>(),
        factory.get<ObserveBrowserExtensionConnectionStateUseCase>(),
        factory.get<ObserveAccessibilityPermissionsUseCase>(),
        factory.get<ObserveUsbAccessUseCase>(),
        factory.get<ObserveWebServerStartedUseCase>(),
        factory.get<ObserveRcuBatteryLevelUseCase>(),
        factory.get<OpenGetBrowserExtensionPage>(),
        factory.get<OpenLoginPage>(),
        factory.get<OpenAccessibilitySettings>(),
        factory.get<ObserveMicrophonePermissionsStateUseCase>(),
        factory.get<ObserveRCUEventsUseCase>(),
        factory.get<StatusDiagnosticEvents>(),
        factory.get<CoroutineScope>(named("viewModelScope")),
    )
