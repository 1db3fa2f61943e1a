/*
 * Supplies the desktop application base with its view models, UI helpers and actions, all taken
 * from the Koin container. Properties come in three forms: lazy ones resolve on first read,
 * function-typed ones look up their use case again on every call, and plain ones resolve while the
 * object is built. Construction ends by handing the timer view model to the timer visibility
 * handler, so every definition touched during construction must be registered before an instance
 * is created.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.qualifier.named
import org.nortador.desktopapp.timer.SetTimerVisibilityImpl
import org.nortador.sharedui.SoloDesktopApplicationBase
import org.nortador.sharedui.utils.ClickEvents
import org.nortador.sharedui.utils.RecommendationEvents
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.AvatarViewModel
import org.nortador.sharedui.viewmodels.FTUEViewModel
import org.nortador.sharedui.viewmodels.RecommendationViewModel
import org.nortador.sharedui.viewmodels.StatusViewModel
import org.nortador.sharedui.viewmodels.StickyNotificationViewModel
import org.nortador.sharedui.viewmodels.TimerViewModel
import org.nortador.sharedui.viewmodels.ToolbarViewModel
import org.nortador.sharedui.viewmodels.WidgetViewModel
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.InitializeChatBotUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveChatVisibility
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings
import org.nortador.sharedui.viewmodels.usecases.OpenGetBrowserExtensionPage
import org.nortador.sharedui.viewmodels.usecases.OpenHelpUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.SetChatBotAlwaysOnTopUseCase

/**
 * Implementing KoinComponent is what provides the get calls used below.
 */
class SoloApp : SoloDesktopApplicationBase(), KoinComponent {
    /**
     * Each lazy delegate keeps the first instance it obtains, so later reads return that same
     * object whatever lifetime Koin gives the type.
     */
    val statusViewModel by lazy { get<StatusViewModel>() }
    /**
     * The named qualifier selects the AvatarViewModel definition registered under that name rather
     * than an unqualified one, so both can coexist in the container.
     */
    val avatarViewModel by lazy { get<AvatarViewModel>(named("soloAvatarViewModel")) }
    val timerViewModel by lazy { get<TimerViewModel>() }
    val widgetViewModel by lazy { get<WidgetViewModel>() }
    val toolbarViewModel by lazy { get<ToolbarViewModel>() }
    val ftueViewModel by lazy { get<FTUEViewModel>() }
    val recommendationViewModel by lazy { get<RecommendationViewModel>() }
    val stickyNotificationViewModel by lazy { get<StickyNotificationViewModel>() }
    /**
     * Because the lookup sits inside the lambda, OpenLoginPage is resolved each time the function
     * runs, not when the app is built; the same holds for the other function-typed properties.
     */
    val loginFunction: () -> Unit = { get<OpenLoginPage>().invoke() }
    val currentScreenState by lazy { get<CurrentScreenState>() }
    val uiHelper by lazy { get<UIHelper>() }
    val observeChatVisibility by lazy { get<ObserveChatVisibility>() }
    val getApplicationName by lazy { get<GetApplicationName>() }
    val clickEvents by lazy { get<ClickEvents>() }
    val recommendationEvents by lazy { get<RecommendationEvents>() }
    val installBrowserExtension: () -> Unit = { get<OpenGetBrowserExtensionPage>().invoke() }
    val openAccessibilitySettings: () -> Unit = { get<OpenAccessibilitySettings>().invoke() }
    val reRequestMicrophonePermissions: () -> Unit = {
        get<ObserveMicrophonePermissionsStateUseCase>().requestRecordPermission()
    }
    val batteryLevelUseCase by lazy { get<ObserveRcuBatteryLevelUseCase>() }
    val openHelpFunction: () -> Unit = { get<OpenHelpUseCase>().invoke() }
    /**
     * From here down the use cases are fetched eagerly in declaration order, so a missing
     * definition for any of them makes the constructor throw before the init block runs.
     */
    val quitAppRequestUseCase = get<QuitAppRequestUseCase>()
    val quitOrRestartBroadcastUseCase = get<QuitOrRestartBroadcastUseCase>()
    val changeRegionUseCase = get<ChangeRegionUseCase>()
    val hideAppNotificationUseCase = get<HideAppNotificationUseCase>()
    val requestAttentionNotificationUseCase = get<RequestAttentionNotificationUseCase>()
    val initializeChatBotUseCase = get<InitializeChatBotUseCase>()
    val setChatBotAlwaysOnTopUseCase = get<SetChatBotAlwaysOnTopUseCase>()
    /**
     * Property initializers run before this block, so reading timerViewModel here forces its lazy
     * lookup during construction rather than on first use by the UI.
     */
    init {
        // Let the timer visibility handler drive this app's timer view model
        get<SetTimerVisibilityImpl>().setTimerViewModel(timerViewModel)
    }
}
