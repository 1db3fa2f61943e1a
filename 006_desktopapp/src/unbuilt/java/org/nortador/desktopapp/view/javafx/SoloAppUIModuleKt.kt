/*
 * Registers four view model builders with Koin so that other code can request them by type. Each
 * builder runs only when its view model is requested, not when the module loads. Every builder
 * also needs a binding qualified by the name "viewModelScope" to be present in the graph.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.sharedui.utils.Debouncer
import org.nortador.sharedui.viewmodels.FTUEViewModel
import org.nortador.sharedui.viewmodels.StatusViewModelImpl
import org.nortador.sharedui.viewmodels.ToolbarViewModelImpl
import org.nortador.sharedui.viewmodels.WidgetViewModel

// Factory functions that build the status, widget, toolbar and FTUE view models
// for the solo app module. Each one pulls its dependencies from the Koin scope
// it receives and passes them to the view model's constructor.

val soloAppUiModule = module {
    // Because these are factory bindings, each request builds a new view model instead of sharing
    // one instance.
    factory { createStatusViewModel() }
    factory { createWidgetViewModel() }
    factory { createToolbarViewModel() }
    factory { createFtueViewModel() }
}

/**
 * Each plain get() is resolved from the constructor parameter's type. If any of these types has no
 * binding, creation fails when the view model is first requested.
 */
private fun Scope.createStatusViewModel() = StatusViewModelImpl(
    observeConnectionState = get(),
    observeLoginState = get(),
    observeDongleConnectionState = get(),
    observeBrowserExtensionConnectionState = get(),
    observeAccessibilityPermissions = get(),
    observeUsbAccess = get(),
    observeWebServerStarted = get(),
    observeRcuBatteryLevel = get(),
    openGetBrowserExtensionPage = get(),
    openLoginPage = get(),
    openAccessibilitySettings = get(),
    observeMicrophonePermissionsState = get(),
    observeRCUEvents = get(),
    statusDiagnosticEvents = get(),
    viewModelScope = get(named("viewModelScope"))
)

/**
 * The debouncer is built here rather than taken from Koin, so every widget view model gets its own
 * instance.
 */
private fun Scope.createWidgetViewModel() = WidgetViewModel(
    observeRCUEvents = get(),
    observeWidgetCommands = get(),
    hideAppNotificationUseCase = get(),
    debouncer = Debouncer(500),
    uiHelper = get(),
    viewModelScope = get(named("viewModelScope")),
)

/**
 * Only the localization context flow is passed in, read from the LocalizationService binding, not
 * the service itself.
 */
private fun Scope.createToolbarViewModel() = ToolbarViewModelImpl(
    openChatBotUseCase = get(),
    openHelpUseCase = get(),
    buzzRemoteUseCase = get(),
    observeLoginStateUseCase = get(),
    observeWebServerStartedUseCase = get(),
    openLoginPage = get(),
    openLogoutPage = get(),
    openTeacherToolkitPage = get(),
    openTermsAndConditionsPage = get(),
    openPrivacyPolicyPage = get(),
    openDiagnosticPage = get(),
    openSupportInformationPage = get(),
    quitAppRequestUseCase = get(),
    changeRegionUseCase = get(),
    openScreenSelectionPage = get(),
    localizationContext = get<LocalizationService>().localizationContextFlow,
    viewModelScope = get(named("viewModelScope"))
)

/**
 * Uses the same named scope qualifier as the other three builders.
 */
private fun Scope.createFtueViewModel() = FTUEViewModel(
    ftueDao = get(),
    observeUserInputErrorEvents = get(),
    observeLoginStateUseCase = get(),
    observeDongleConnectionStateUseCase = get(),
    openExploreUseCase = get(),
    viewModelScope = get(named("viewModelScope"))
)
