package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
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
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveProxyRequestCredentialsStateUseCase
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
import org.nortador.sharedui.viewmodels.usecases.OpenProxyCredentialsConfiguration
import org.nortador.sharedui.viewmodels.usecases.OpenScreenSelectionPage
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage
import org.nortador.sharedui.viewmodels.usecases.OpenTeacherToolkitPage
import org.nortador.sharedui.viewmodels.usecases.OpenTermsAndConditionsPage
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

// Factories that build the status, widget and toolbar view models by resolving their
// use cases from the Koin scope and passing them to the constructors.

private fun createStatusViewModel(
    scope: Scope,
    parmMap: ParametersHolder
): StatusViewModelImpl = StatusViewModelImpl(
    oservObserveConnectionStateUseCase = scope.get<ObserveConnectionStateUseCase>(),
    oservObserveLoginStateUseCase = scope.get<ObserveLoginStateUseCase>(),
    oservObserveProxyRequestCredentialsStateUseCase = scope.get<ObserveProxyRequestCredentialsStateUseCase>(),
    oservObserveDongleConnectionStateUseCase = scope.get<ObserveDongleConnectionStateUseCase>(),
    oservObserveBrowserExtensionConnectionStateUseCase = scope.get<ObserveBrowserExtensionConnectionStateUseCase>(),
    servObserveAccessibilityPermissionsStateUseCase = scope.get<ObserveAccessibilityPermissionsUseCase>(),
    servObserveUsbAccessUseCase = scope.get<ObserveUsbAccessUseCase>(),
    servObserveWebServerStartedUseCase = scope.get<ObserveWebServerStartedUseCase>(),
    servObserveRcuBatteryLevelUseCase = scope.get<ObserveRcuBatteryLevelUseCase>(),
    servOpenGetBrowserExtensionPageUseCase = scope.get<OpenGetBrowserExtensionPage>(),
    servOpenLoginPageUseCase = scope.get<OpenLoginPage>(),
    servOpenProxyCredentialsConfigurationUseCase = scope.get<OpenProxyCredentialsConfiguration>(),
    servOpenAccessibilitySettingsUseCase = scope.get<OpenAccessibilitySettings>(),
    servObserveMicrophonePermissionsStateUseCase = scope.get<ObserveMicrophonePermissionsStateUseCase>(),
    oservObserveRCUEventsUseCase = scope.get<ObserveRCUEventsUseCase>(),
    oservStatusDiagnosticEvents = scope.get<StatusDiagnosticEvents>(),
    viewModelScope = scope.get<CoroutineScope>(named("viewModelScope"))
)

/**
 * Builds the widget view model from the Koin scope at call time. Every use case and the UIHelper
 * must be registered, or Koin throws and no view model is created. The Debouncer is built here
 * with a value of 500 instead of being taken from the scope. That gives each widget view model its
 * own debouncer, so changing that number affects only widgets built here. The coroutine scope is
 * looked up by the qualifier "viewModelScope". It has to be registered under exactly that name,
 * because an unqualified CoroutineScope definition will not match.
 */
private fun createWidgetViewModel(
    scope: Scope,
    parmMap: ParametersHolder,
): WidgetViewModel = WidgetViewModel(
    oservObserveRCUEventsUseCase = scope.get<ObserveRCUEventsUseCase>(),
    osercObserveWidgetCommandsUseCase = scope.get<ObserveWidgetCommandsUseCase>(),
    osercHideAppNotificationUseCase = scope.get<HideAppNotificationUseCase>(),
    debouncer = Debouncer(500L),
    uIHelper = scope.get<UIHelper>(),
    viewModelScope = scope.get<CoroutineScope>(named("viewModelScope"))
)

/**
 * Builds the toolbar view model. It resolves the same "viewModelScope" qualifier that the status
 * and widget factories use. OpenLoginPage, ObserveLoginStateUseCase and
 * ObserveWebServerStartedUseCase are also requested by createStatusViewModel. Whether both view
 * models get one shared instance depends only on how those types are defined in Koin. Only the
 * localizationContextFlow property of LocalizationService is passed on, read once here, so the
 * toolbar never holds the service itself. If LocalizationService or any use case is missing from
 * the scope, Koin throws while this view model is being built.
 */
private fun createToolbarViewModel(
    scope: Scope,
    parmMap: ParametersHolder,
): ToolbarViewModelImpl = ToolbarViewModelImpl(
    ucOpenChatBotUseCase = scope.get<OpenChatBotUseCase>(),
    ucOpenHelpUseCase = scope.get<OpenHelpUseCase>(),
    ucBuzzRemoteUseCase = scope.get<BuzzRemoteUseCase>(),
    servObserveLoginStateUseCase = scope.get<ObserveLoginStateUseCase>(),
    servObserveWebServerStartedUseCase = scope.get<ObserveWebServerStartedUseCase>(),
    serveOpenLoginPageUseCase = scope.get<OpenLoginPage>(),
    serveOpenLogoutPageUseCase = scope.get<OpenLogoutPage>(),
    serveOpenTeacherToolkitPageUseCase = scope.get<OpenTeacherToolkitPage>(),
    servOpenTermsAndConditionsPageUseCase = scope.get<OpenTermsAndConditionsPage>(),
    servOpenPrivacyPolicyPageUseCase = scope.get<OpenPrivacyPolicyPage>(),
    servOpenDiagnosticPageUseCase = scope.get<OpenDiagnosticPage>(),
    servOpenSupportInformationPageUseCase = scope.get<OpenSupportInformationPage>(),
    servQuitAppRequestUseCase = scope.get<QuitAppRequestUseCase>(),
    servChangeRegionUseCase = scope.get<ChangeRegionUseCase>(),
    servOpenScreenSelectionPageUseCase = scope.get<OpenScreenSelectionPage>(),
    localizationContextFlow = scope.get<LocalizationService>().localizationContextFlow,
    viewModelScope = scope.get<CoroutineScope>(named("viewModelScope")),
)
