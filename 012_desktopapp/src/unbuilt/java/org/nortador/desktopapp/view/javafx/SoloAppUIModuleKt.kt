/*
 * Builds the solo desktop app's objects from a Koin scope. Each function takes the scope and a
 * parameter holder, looks up its constructor dependencies with typed get calls, and returns the
 * new instance. Lookups that name an interface or base type, such as UsageRecommendationRepo and
 * BaseAvatarStateManager, receive whatever binding the scope holds for that type, so the
 * registering module decides which implementation is wired in. The state manager and the avatar
 * view model both request the CoroutineScope qualified as "viewModelScope", so they run on
 * whatever instance the scope supplies for that name. Any get call fails at creation time if the
 * scope has no definition for the requested type.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.chat.ChatState
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.recommendations.RecommendationSettingsDao
import org.nortador.desktopapp.recommendations.UsageRecommendationRepo
import org.nortador.desktopapp.recommendations.UsageRecommendationRepoImpl
import org.nortador.desktopapp.service.RCUConnectionCheckService
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.view.javafx.adapters.ObserveChatVisibilityUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveMacOsStartupItemNotificationUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveRCUConnectionCheckUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.UsageRecommendationUseCaseImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.avatarmanager.BaseAvatarStateManager
import org.nortador.sharedui.avatarmanager.SoloAvatarStateManager
import org.nortador.sharedui.viewmodels.AvatarViewModel
import org.nortador.sharedui.viewmodels.AvatarViewModelImpl
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdateAvailableUseCase
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.DefaultRenderConfirmationUseCase
import org.nortador.sharedui.viewmodels.usecases.DuckUseCase
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveListeningUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLocalServerErrors
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMacOsStartupItemNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUConnectionCheckUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUEventsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTextToSpeechRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionRenderUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenInstallDriver
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.PlayChimeUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

// Factory functions the solo app's Koin module uses to create its repository, use case,
// state manager and view model objects.

// region Factories
private fun createUsageRecommendationRepoImpl(
    koinScope: Scope,
    parameters: ParametersHolder,
): UsageRecommendationRepoImpl {
    // The repository receives the localization service's localizationContextFlow property, read
    // once at construction, rather than the service itself. The other four arguments are passed
    // exactly as the scope resolves them.
    return UsageRecommendationRepoImpl(
        localizationContextFlow = koinScope.get<LocalizationService>().localizationContextFlow,
        dao = koinScope.get<RecommendationSettingsDao>(),
        desktopWrapper = koinScope.get<DesktopWrapper>(),
        stageConfig = koinScope.get<StageConfig>(),
        restServicesClient = koinScope.get<NortadorRestServicesClient>(),
    )
}

/**
 * Resolves its repository through the UsageRecommendationRepo interface. This use case therefore
 * depends on whatever the scope binds to that type, not directly on the repository factory above.
 */
private fun createUsageRecommendationUseCaseImpl(
    koinScope: Scope,
    parameters: ParametersHolder,
): UsageRecommendationUseCaseImpl {
    return UsageRecommendationUseCaseImpl(usageRecommendationRepo = koinScope.get<UsageRecommendationRepo>())
}

private fun createSoloAvatarStateManager(
    koinScope: Scope,
    parameters: ParametersHolder,
): SoloAvatarStateManager {
    // Passes the coroutine scope registered under the "viewModelScope" qualifier. Asking for a
    // CoroutineScope without that qualifier would look up a different, unqualified definition.
    return SoloAvatarStateManager(koinScope.get<CoroutineScope>(named("viewModelScope")))
}

private fun createObserveRCUConnectionCheckUseCaseImpl(
    koinScope: Scope,
    parameters: ParametersHolder,
): ObserveRCUConnectionCheckUseCaseImpl {
    // Wraps the RCU connection check service resolved from the scope. The use case gets the
    // service object itself, so every caller of this factory shares whatever instance the scope
    // holds for that type.
    return ObserveRCUConnectionCheckUseCaseImpl(rcuConnectionCheckService = koinScope.get<RCUConnectionCheckService>())
}

private fun createObserveMacOsStartupItemNotificationUseCaseImpl(
    koinScope: Scope,
    parameters: ParametersHolder,
): ObserveMacOsStartupItemNotificationUseCaseImpl {
    // Takes nothing from the scope, so building this object cannot fail because a definition is
    // missing.
    return ObserveMacOsStartupItemNotificationUseCaseImpl()
}

/**
 * Uses an expression body, so the return type is inferred as ObserveChatVisibilityUseCaseImpl. The
 * use case is built around the ChatState resolved from the scope.
 */
private fun createObserveChatVisibilityUseCaseImpl(
    koinScope: Scope,
    parameters: ParametersHolder,
) = ObserveChatVisibilityUseCaseImpl(chatState = koinScope.get<ChatState>())

/**
 * Declares the AvatarViewModel interface as its return type, so callers of this factory see only
 * that interface. All 28 constructor arguments are resolved here in one call, and a single missing
 * definition stops the whole view model from being built.
 */
private fun createAvatarViewModel(
    koinScope: Scope,
    parameters: ParametersHolder,
): AvatarViewModel {
    // The coroutine scope uses the same "viewModelScope" qualifier as the state manager factory,
    // and the state manager is requested by its BaseAvatarStateManager base type. The restart
    // argument is a bound reference to execute on the RestartFunction resolved at this point, so
    // the view model holds only that function and always invokes it on this one instance.
    return AvatarViewModelImpl(
        viewModelScope = koinScope.get<CoroutineScope>(named("viewModelScope")),
        observeUserTranscriptionUseCase = koinScope.get<ObserveUserTranscriptionUseCase>(),
        observeListeningUseCase = koinScope.get<ObserveListeningUseCase>(),
        observeRCUEventsUseCase = koinScope.get<ObserveRCUEventsUseCase>(),
        observeCoreRenderRequestsUseCase = koinScope.get<ObserveCoreRenderRequestsUseCase>(),
        observeTextToSpeechRequestUseCase = koinScope.get<ObserveTextToSpeechRequestUseCase>(),
        observeFeedbackUseCase = koinScope.get<ObserveFeedbackUseCase>(),
        observeUserInputErrorEvents = koinScope.get<ObserveUserInputErrorEvents>(),
        playChimeUseCase = koinScope.get<PlayChimeUseCase>(),
        baseAvatarStateManager = koinScope.get<BaseAvatarStateManager>(),
        applicationUpdatedUseCase = koinScope.get<ApplicationUpdatedUseCase>(),
        applicationUpdateAvailableUseCase = koinScope.get<ApplicationUpdateAvailableUseCase>(),
        observeRCUConnectionCheckUseCase = koinScope.get<ObserveRCUConnectionCheckUseCase>(),
        accessibilityPermissionsRestartReminderUseCase = koinScope.get<AccessibilityPermissionsRestartReminderUseCase>(),
        observeRestartErrorUseCase = koinScope.get<ObserveRestartErrorUseCase>(),
        observeMacOsStartupItemNotificationUseCase = koinScope.get<ObserveMacOsStartupItemNotificationUseCase>(),
        observeLoginStateUseCase = koinScope.get<ObserveLoginStateUseCase>(),
        duckUseCase = koinScope.get<DuckUseCase>(),
        openLoginPage = koinScope.get<OpenLoginPage>(),
        openInstallDriver = koinScope.get<OpenInstallDriver>(),
        firmwareUpdatedUseCase = koinScope.get<FirmwareUpdatedUseCase>(),
        changeRegionUseCase = koinScope.get<ChangeRegionUseCase>(),
        restartFunction = koinScope.get<RestartFunction>()::execute,
        statusDiagnosticEvents = koinScope.get<StatusDiagnosticEvents>(),
        observeLocalServerErrors = koinScope.get<ObserveLocalServerErrors>(),
        defaultRenderConfirmationUseCase = koinScope.get<DefaultRenderConfirmationUseCase>(),
        observeTranscriptionRenderUseCase = koinScope.get<ObserveTranscriptionRenderUseCase>(),
        observeTranscriptionModeUseCase = koinScope.get<ObserveTranscriptionModeUseCase>(),
    )
}
// endregion
