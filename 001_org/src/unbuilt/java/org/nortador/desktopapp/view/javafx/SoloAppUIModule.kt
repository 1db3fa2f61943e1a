package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.javafx.JavaFx
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.permissions.AccessibilityPermissions
import org.nortador.desktopapp.recommendations.RecommendationSettingsDao
import org.nortador.desktopapp.recommendations.UsageRecommendationRepoImpl
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.service.RCUService
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.rcu.FirmwareUpdateManager
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.desktopapp.view.javafx.adapters.AccessibilityPermissionsRestartReminderUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ApplicationUpdateAvaliableUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ApplicationUpdatedUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.BuzzRemoteUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ChangeRegionUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.FirmwareUpdatedUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.HideAppNotificationUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.NotifyHidInterfaceErrorUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveAccessibilityPermissionsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveBrowserExtensionConnectivityUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveRestartErrorUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUsbAccessUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveWebServerStartedUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenChatBotUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenExploreUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenHelpUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenScreenSelectionPageImpl
import org.nortador.desktopapp.view.javafx.adapters.QuitAppRequestUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.RequestAttentionNotificationUseCaseImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.DefaultRenderConfirmationUseCase
import org.nortador.sharedui.viewmodels.usecases.DuckUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage

const val SOLO_AVATAR_VIEW_MODEL_NAME = "soloAvatarViewModel"

/**
 * Singles in this module are created on first request, not when the module loads.
 */
val soloAppUiModule = module(
    createEagerInstances = false,
) {
    // Factory, so every injection gets a fresh scope. SupervisorJob keeps one failed child from
    // cancelling its siblings. JavaFx.immediate runs code at once when already on the FX thread
    // instead of re-posting it. Nothing in this module cancels these scopes.
    factory<CoroutineScope>(named("viewModelScope")) {
        CoroutineScope(SupervisorJob() + Dispatchers.JavaFx.immediate)
    }

    factory {
        ObserveBrowserExtensionConnectivityUseCaseImpl(get<BrowserConnectionState>())
    }

    // As a single, the scope created below is made once and lives as long as the container, so
    // permission observation is shared by all users.
    single {
        ObserveAccessibilityPermissionsUseCaseImpl(
            permissions = get<AccessibilityPermissions>(),
            // own scope on the default dispatcher
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        )
    }

    single {
        AccessibilityPermissionsRestartReminderUseCaseImpl()
    }

    single {
        ObserveRestartErrorUseCaseImpl()
    }

    single {
        ObserveUsbAccessUseCaseImpl()
    }

    single {
        DefaultRenderConfirmationUseCase()
    }

    single {
        ObserveWebServerStartedUseCaseImpl()
    }

    // Factory: each resolution builds a new instance bound to its own fresh viewModelScope.
    factory {
        OpenChatBotUseCaseImpl(
            chatHandler = get<ChatHandler>(),
            viewModelScope = get<CoroutineScope>(named("viewModelScope")),
        )
    }

    factory {
        OpenExploreUseCaseImpl(
            stageConfig = get<StageConfig>(),
            desktopWrapper = get<DesktopWrapper>(),
        )
    }

    factory {
        OpenHelpUseCaseImpl(
            stageConfig = get<StageConfig>(),
            desktopWrapper = get<DesktopWrapper>(),
        )
    }

    // One shared instance for every screen that can buzz the remote.
    single {
        BuzzRemoteUseCaseImpl(
            rcuService = get<RCUService>(),
            deviceDataDao = get<DeviceDataDao>(),
        )
    }

    // As a single, this captures one viewModelScope for the container's lifetime, whereas the
    // factory-built OpenChatBotUseCaseImpl gets a new scope per instance.
    single {
        OpenScreenSelectionPageImpl(
            currentScreenState = get<CurrentScreenState>(),
            viewModelScope = get<CoroutineScope>(named("viewModelScope")),
        )
    }

    single {
        QuitAppRequestUseCaseImpl()
    }

    single {
        ChangeRegionUseCaseImpl(
            openLogoutPage = get<OpenLogoutPage>(),
            observeLoginStateUseCase = get<ObserveLoginStateUseCase>(),
            localizationService = get<LocalizationService>(),
        )
    }

    single {
        HideAppNotificationUseCaseImpl()
    }

    single {
        RequestAttentionNotificationUseCaseImpl()
    }

    single {
        NotifyHidInterfaceErrorUseCaseImpl()
    }

    // TextToSpeechPlayer is resolved on each duck() call rather than when this object is built, so
    // the player is only required once ducking actually happens.
    factory<DuckUseCase> {
        object : DuckUseCase {
            override suspend fun duck() {
                get<TextToSpeechPlayer>().interrupt()
            }
        }
    }

    factory {
        ApplicationUpdatedUseCaseImpl(get<UpdateService>())
    }

    factory {
        ApplicationUpdateAvaliableUseCaseImpl(get<UpdateService>())
    }

    factory {
        FirmwareUpdatedUseCaseImpl(
            firmwareDownloadService = get<FirmwareUpdateService>(),
            firmwareUpdateManager = get<FirmwareUpdateManager>(),
            usbProvider = get<USBProvider>(),
        )
    }

    single {
        // The flow itself is passed, not its current value, so the repository can react to later
        // locale changes.
        val appLocaleFlow = get<LocalizationService>().localizationContextFlow
        val recommendationSettingsDao = get<RecommendationSettingsDao>()
        val desktopWrapper = get<DesktopWrapper>()
        val stageConfig = get<StageConfig>()
        val client = get<NortadorRestServicesClient>()
        UsageRecommendationRepoImpl(
            appLocaleFlow = appLocaleFlow,
            recommendationSettingsDao = recommendationSettingsDao,
            desktopWrapper = desktopWrapper,
            stageConfig = stageConfig,
            restClient = client,
        )
    }

}
