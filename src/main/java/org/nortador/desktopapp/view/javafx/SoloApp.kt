/*
 * Supplies every dependency that the solo desktop base application asks for by resolving it from
 * Koin, and reads two feature flags from remote configuration. Resolution happens at three
 * different times: `by lazy` properties and `inject()` resolve on first access, plain `= get()`
 * properties resolve while the object is being constructed, and the `{ get<...>().invoke() }`
 * lambdas look up a fresh instance on every call. Because of the construction-time lookups, Koin
 * must already be started with these bindings before `SoloApp` is instantiated, or construction
 * fails.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.sharedui.SoloDesktopApplicationBase
import org.nortador.sharedui.annotations.AnnotationsOverlayScreen
import org.nortador.sharedui.dice.DiceSceneProvider
import org.nortador.sharedui.search.SpotlightOverlayScreen
import org.nortador.sharedui.utils.ClickEvents
import org.nortador.sharedui.utils.RecommendationEvents
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.AvatarViewModel
import org.nortador.sharedui.viewmodels.DiceViewModel
import org.nortador.sharedui.viewmodels.ExtendedTimersViewModel
import org.nortador.sharedui.viewmodels.FTUEViewModel
import org.nortador.sharedui.viewmodels.RecommendationViewModel
import org.nortador.sharedui.viewmodels.SpotlightViewModel
import org.nortador.sharedui.viewmodels.StatusViewModel
import org.nortador.sharedui.viewmodels.StickyNotificationViewModel
import org.nortador.sharedui.viewmodels.ToolbarViewModel
import org.nortador.sharedui.viewmodels.WidgetViewModel
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.ExtendedTimersUseCase
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings
import org.nortador.sharedui.viewmodels.usecases.OpenGetBrowserExtensionPage
import org.nortador.sharedui.viewmodels.usecases.OpenHelpUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.OpenProxyCredentialsConfiguration
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase

class SoloApp: SoloDesktopApplicationBase(), KoinComponent {

    /**
     * Each `by lazy { get() }` defers the Koin lookup until the base class first reads the
     * property, then caches that one instance for the app's lifetime.
     */
    override val statusViewModel: StatusViewModel by lazy { get() }
    /**
     * The `soloAvatarViewModel` qualifier selects a specific named binding, so a plain unqualified
     * `AvatarViewModel` binding is not what gets used here.
     */
    override val avatarViewModel: AvatarViewModel by lazy { get(named("soloAvatarViewModel")) }
    override val widgetViewModel: WidgetViewModel by lazy { get() }
    override val toolbarViewModel: ToolbarViewModel by lazy { get() }
    override val ftueViewModel: FTUEViewModel by lazy { get() }
    override val annotationsViewModel: AnnotationsViewModel by lazy { get() }
    override val spotlightViewModel: SpotlightViewModel by lazy { get() }
    override val recommendationViewModel: RecommendationViewModel by lazy { get() }
    override val diceViewModel: DiceViewModel by lazy { get() }
    override val diceSceneProvider: DiceSceneProvider by lazy { get() }
    override val stickyNotificationViewModel: StickyNotificationViewModel by lazy { get() }

    /**
     * The lookup sits inside the lambda body, so each login request resolves `OpenLoginPage` again
     * rather than holding one captured instance.
     */
    override val loginFunction = { get<OpenLoginPage>().invoke() }
    override val currentScreenState: CurrentScreenState by lazy {get()}
    override val uiHelper: UIHelper by lazy {get()}
    override val getApplicationName: GetApplicationName by lazy {get()}
    override val clickEvents: ClickEvents by lazy { get() }
    override val recommendationEvents: RecommendationEvents by lazy { get() }
    override val installBrowserExtension = { get<OpenGetBrowserExtensionPage>().invoke() }
    override val openAccessibilitySettings = { get<OpenAccessibilitySettings>().invoke() }
    /**
     * Unlike the neighbouring lambdas, this one calls `requestRecordPermission()` on the
     * microphone-permission use case instead of `invoke()`.
     */
    override val reRequestMicrophonePermissions: () -> Unit = { get<ObserveMicrophonePermissionsStateUseCase>().requestRecordPermission() }
    override val batteryLevelUseCase: ObserveRcuBatteryLevelUseCase by lazy { get() }
    /**
     * Only the flow is exposed; `LocalizationService` is resolved once on first access and its
     * `localizationContextFlow` reference is cached.
     */
    override val localizationContextFlow: StateFlow<LocalizationContext> by lazy { get<LocalizationService>().localizationContextFlow }
    override val openHelpFunction = { get<OpenHelpUseCase>().invoke() }
    /**
     * A bound reference evaluates `get()` immediately, so this use case is resolved at
     * construction and the same instance serves every call, in contrast with the lambdas above.
     */
    override val openProxyCredentialsConfigurationFunction: () -> Unit = get<OpenProxyCredentialsConfiguration>()::invoke
    override val quitAppRequestUseCase: QuitAppRequestUseCase = get()
    override val quitOrRestartBroadcastUseCase: QuitOrRestartBroadcastUseCase = get()
    override val changeRegionUseCase: ChangeRegionUseCase = get()
    override val hideAppNotificationUseCase: HideAppNotificationUseCase = get()
    override val requestAttentionNotificationUseCase: RequestAttentionNotificationUseCase = get()
    /**
     * `inject()` returns an unresolved `Lazy`; the overlay screen is only created when the base
     * class reads `.value`.
     */
    override val annotationsOverlayScreen: Lazy<AnnotationsOverlayScreen> = inject()
    override val spotlightOverlayScreen: Lazy<SpotlightOverlayScreen> = inject()
    override val observeTranscriptionModeUseCase: ObserveTranscriptionModeUseCase = get()
    override val observeLoginStateUseCase: ObserveLoginStateUseCase = get()
    override val observeUserTranscriptionUseCase: ObserveUserTranscriptionUseCase = get()
    override val extendedTimersViewModel: ExtendedTimersViewModel = get()
    override val timersUseCase: ExtendedTimersUseCase = get()

    /**
     * The named qualifier picks the dedicated `viewModelScope` binding; it is resolved eagerly, so
     * that binding must exist at construction.
     */
    override val viewModelScope: CoroutineScope = get(named("viewModelScope"))

    /**
     * Resolved once at construction; the flag methods below query it on every call, so they pick
     * up whatever configuration it currently holds.
     */
    private val remoteConfig = get<RemoteConfig>()

    /**
     * The elvis falls back to `false` whenever `remoteConfig.get()` returns null, and also if the
     * flag value itself is null, so annotations stay off until a configuration enabling them is
     * present.
     */
    override fun isAnnotationsEnabled(): Boolean =
        remoteConfig.get()?.enableAnnotations ?: false

    /**
     * Same fallback as annotations: a null configuration or flag yields `false`, and nothing is
     * cached between calls.
     */
    override fun isSpotlightEnabled(): Boolean =
        remoteConfig.get()?.enableSpotlight ?: false
}
