/*
 * Builds the single-user desktop app's JavaFX entry point from Koin-provided view models and use
 * cases, then boots the JavaFX toolkit and shows it. launch() turns off implicit exit and starts
 * the platform. On the FX thread it creates the primary Stage and the app, then runs start once
 * the launch splash is hidden. Most dependencies resolve lazily, four resolve eagerly at
 * construction, and the function properties resolve their use case on each call. exitApp must be
 * used to end the process, since closing windows alone does not.
 */
package org.nortador.desktopapp.view.javafx

import com.sun.javafx.stage.StageHelper
import javafx.application.Platform
import javafx.stage.Stage
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.qualifier.named
import org.nortador.desktopapp.timer.SetTimerVisibilityImpl
import org.nortador.sharedui.SoloDesktopApplicationBase
import org.nortador.sharedui.logger
import org.nortador.sharedui.splash.SplashScreen
import org.nortador.sharedui.utils.ClickEvents
import org.nortador.sharedui.utils.RecommendationEvents
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.AvatarViewModel
import org.nortador.sharedui.viewmodels.FTUEViewModel
import org.nortador.sharedui.viewmodels.RecommendationViewModel
import org.nortador.sharedui.viewmodels.StatusViewModel
import org.nortador.sharedui.viewmodels.TimerViewModel
import org.nortador.sharedui.viewmodels.ToolbarViewModel
import org.nortador.sharedui.viewmodels.WidgetViewModel
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.InitializeChatBotUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveChatVisibility
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings
import org.nortador.sharedui.viewmodels.usecases.OpenGetBrowserExtensionPage
import org.nortador.sharedui.viewmodels.usecases.OpenHelpUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.SetChatBotAlwaysOnTopUseCase

class SoloApp : SoloDesktopApplicationBase(), KoinComponent {
    /**
     * Each lazy property resolves from Koin on first read and keeps that instance for the app's
     * lifetime.
     */
    override val statusViewModel by lazy { get<StatusViewModel>() }
    /**
     * Resolved under a qualifier, so it may differ from any unqualified AvatarViewModel binding.
     */
    override val avatarViewModel by lazy { get<AvatarViewModel>(named("soloAvatarViewModel")) }
    override val timerViewModel by lazy { get<TimerViewModel>() }
    override val widgetViewModel by lazy { get<WidgetViewModel>() }
    override val toolbarViewModel by lazy { get<ToolbarViewModel>() }
    override val ftueViewModel by lazy { get<FTUEViewModel>() }
    override val recommendationViewModel by lazy { get<RecommendationViewModel>() }
    /**
     * These lambdas call get on every invocation rather than once, so each action looks up its use
     * case afresh.
     */
    override val loginFunction: () -> Unit = { get<OpenLoginPage>().invoke() }
    override val currentScreenState by lazy { get<CurrentScreenState>() }
    override val uiHelper by lazy { get<UIHelper>() }
    override val observeChatVisibility by lazy { get<ObserveChatVisibility>() }
    override val getApplicationName by lazy { get<GetApplicationName>() }
    override val clickEvents by lazy { get<ClickEvents>() }
    override val recommendationEvents by lazy { get<RecommendationEvents>() }
    override val installBrowserExtension: () -> Unit = { get<OpenGetBrowserExtensionPage>().invoke() }
    override val openAccessibilitySettings: () -> Unit = { get<OpenAccessibilitySettings>().invoke() }
    override val reRequestMicrophonePermissions: () -> Unit = { get<ObserveMicrophonePermissionsStateUseCase>().requestRecordPermission() }
    override val openHelpFunction: () -> Unit = { get<OpenHelpUseCase>().invoke() }
    /**
     * Resolved eagerly during construction, so a missing binding makes SoloApp() itself throw,
     * which launch() logs and rethrows.
     */
    override val quitAppRequestUseCase = get<QuitAppRequestUseCase>()
    override val hideAppNotificationUseCase = get<HideAppNotificationUseCase>()
    override val initializeChatBotUseCase = get<InitializeChatBotUseCase>()
    override val setChatBotAlwaysOnTopUseCase = get<SetChatBotAlwaysOnTopUseCase>()

    /**
     * Reading timerViewModel here forces its lazy resolution during construction, so the timer
     * visibility use case holds it before start runs.
     */
    init {
        val useCase = get<SetTimerVisibilityImpl>()
        useCase.setTimerViewModel(timerViewModel)
    }

    companion object {
        fun launch() {
            logger.info { "Starting platform ..." }
            // With implicit exit off, closing every window leaves the FX toolkit running.
            Platform.setImplicitExit(false)
            // The block runs on the FX application thread once the toolkit is up, which is where
            // the Stage must be created.
            Platform.startup {
                try {
                    logger.info { "Creating application ..." }
                    val primaryStage = Stage()
                    val soloApp = SoloApp()
                    StageHelper.setPrimary(primaryStage, true)
                    // start is queued with runLater from the splash callback, so the main UI is
                    // built only after the launch splash is hidden.
                    SplashScreen.hideLaunch {
                        Platform.runLater { soloApp.start(primaryStage) }
                    }
                } catch (e: Exception) {
                    logger.error(e) { "Failed to create application" }
                    // Rethrown after logging so the failure still propagates on the FX thread.
                    throw e
                }
            }
        }
    }

    /**
     * Stops the base application before ending the platform; since implicit exit is off, this is
     * how the toolkit is shut down.
     */
    fun exitApp() {
        super.stop()
        Platform.exit()
    }

}
