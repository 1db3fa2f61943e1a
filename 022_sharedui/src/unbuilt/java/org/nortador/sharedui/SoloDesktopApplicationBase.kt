/*
 * Runs a transparent, always-on-top JavaFX overlay window and connects it to view models that the
 * subclass supplies. start sets up the primary stage and puts a SoloContainer in a scene. It also
 * creates the tray icon and routes quit and region-change requests to dialogs. initViewModels then
 * launches one coroutine per flow, each forwarding state to the container, tray icon, sound
 * manager or avatar view model. The container reports its size to resizeStage, which scales the
 * window from the screen's visual bounds, pins it to the top-right corner and minimizes it when
 * nothing is shown. A separate first-time-use stage opens and closes with FTUE state and uses its
 * own height-based scale. soloContainer is lateinit and is only set in start, so nothing that
 * touches it may run before start.
 */
package org.nortador.sharedui

import java.util.concurrent.atomic.AtomicBoolean

import javafx.application.Platform
import javafx.beans.InvalidationListener
import javafx.event.EventHandler
import javafx.geometry.Rectangle2D
import javafx.scene.Scene
import javafx.scene.paint.Color
import javafx.scene.transform.Transform
import javafx.stage.Stage
import javafx.stage.StageStyle
import javafx.stage.WindowEvent

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import org.nortador.common.crashreporter.CrashReporter
import org.nortador.sharedui.alertdialog.AlertDialog
import org.nortador.sharedui.avatarmanager.AvatarState
import org.nortador.sharedui.avatarmanager.events.AvatarEvent
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.fxviews.SoloContainer
import org.nortador.sharedui.fxviews.avatar.DisambiguationList
import org.nortador.sharedui.fxviews.ftue.FTUEListener
import org.nortador.sharedui.fxviews.ftue.FtueContainerPane
import org.nortador.sharedui.fxviews.ftue.FtuePageId
import org.nortador.sharedui.fxviews.tray.TrayIcon
import org.nortador.sharedui.fxviews.utils.SystemSoundManager
import org.nortador.sharedui.fxviews.utils.getFocusObservable
import org.nortador.sharedui.fxviews.widget.WidgetListener
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.regionselection.RegionConfirmationDialog
import org.nortador.sharedui.regionselection.RegionSelectionDialog
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.ClickEvents
import org.nortador.sharedui.utils.JavaFxBaseApp
import org.nortador.sharedui.utils.RecommendationEvents
import org.nortador.sharedui.utils.SilentlyIgnoredUiException
import org.nortador.sharedui.utils.SystemOs
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.utils.runUiRetrying
import org.nortador.sharedui.utils.targetOs
import org.nortador.sharedui.viewmodels.AvatarViewModel
import org.nortador.sharedui.viewmodels.FTUEViewModel
import org.nortador.sharedui.viewmodels.FtueState
import org.nortador.sharedui.viewmodels.RecommendationViewModel
import org.nortador.sharedui.viewmodels.StatusViewModel
import org.nortador.sharedui.viewmodels.StickyNotificationViewModel
import org.nortador.sharedui.viewmodels.StickyNotificationViewState
import org.nortador.sharedui.viewmodels.TimerViewModel
import org.nortador.sharedui.viewmodels.ToolbarViewModel
import org.nortador.sharedui.viewmodels.WidgetViewModel
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.InitializeChatBotUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveChatVisibility
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.SetChatBotAlwaysOnTopUseCase

/**
 * Subclasses provide every view model, use case and callback below. The class also acts as the
 * region-change delegate, which start registers.
 */
abstract class SoloDesktopApplicationBase : JavaFxBaseApp(),
    ChangeRegionUseCase.Delegate {
    /**
     * Created later inside Platform.runLater, so it is null at first. The trayIconState collector
     * uses a safe call, and creation seeds the current state, so no value is lost.
     */
    private var trayIcon: TrayIcon? = null
    private lateinit var soloContainer: SoloContainer
    /**
     * The scale applied to the scene root by the last resizeStage call. It is remembered so it can
     * be removed before a new one is added; otherwise the scales would compound.
     */
    private var overlayTransform: Transform? = null
    /**
     * Non-null only while the first-time-use window is open. checkFtueCollision does nothing while
     * it is null.
     */
    private var ftueStage: Stage? = null
    /**
     * The scale currently attached to the FTUE root, kept for the same remove-then-add reason as
     * overlayTransform.
     */
    private var ftueTransform: Transform? = null
    /**
     * True for 500 ms after a tray click. The Windows focus listener reads it so that a click does
     * not toggle the toolbar a second time through the focus change.
     */
    private val isFocusAcquiredFromTrayIcon = AtomicBoolean(false)
    /**
     * Bound to lifecycleScope, so its coroutines end with that scope.
     */
    private val systemSoundManager = SystemSoundManager(lifecycleScope)

    //region Abstract Members
    abstract val statusViewModel: StatusViewModel
    abstract val avatarViewModel: AvatarViewModel
    abstract val timerViewModel: TimerViewModel
    abstract val widgetViewModel: WidgetViewModel
    abstract val toolbarViewModel: ToolbarViewModel
    abstract val ftueViewModel: FTUEViewModel
    abstract val recommendationViewModel: RecommendationViewModel
    abstract val stickyNotificationViewModel: StickyNotificationViewModel
    /**
     * Plain callbacks passed straight through to the toolbar and widget listeners.
     */
    abstract val loginFunction: () -> Unit
    abstract val installBrowserExtension: () -> Unit
    abstract val openAccessibilitySettings: () -> Unit
    abstract val reRequestMicrophonePermissions: () -> Unit
    abstract val openHelpFunction: () -> Unit
    /**
     * Its quitRequestHandler is replaced in start so that quit requests show the same confirmation
     * dialog as closing the window.
     */
    abstract val quitAppRequestUseCase: QuitAppRequestUseCase
    abstract val quitOrRestartBroadcastUseCase: QuitOrRestartBroadcastUseCase
    abstract val changeRegionUseCase: ChangeRegionUseCase
    abstract val hideAppNotificationUseCase: HideAppNotificationUseCase
    abstract val requestAttentionNotificationUseCase: RequestAttentionNotificationUseCase
    /**
     * Read again on every resize and FTUE placement, so bounds changes take effect on the next
     * call.
     */
    abstract val currentScreenState: CurrentScreenState
    abstract val getApplicationName: GetApplicationName
    abstract val initializeChatBotUseCase: InitializeChatBotUseCase
    abstract val setChatBotAlwaysOnTopUseCase: SetChatBotAlwaysOnTopUseCase
    abstract val batteryLevelUseCase: ObserveRcuBatteryLevelUseCase
    abstract val clickEvents: ClickEvents
    abstract val recommendationEvents: RecommendationEvents
    abstract val uiHelper: UIHelper
    /**
     * resizeStage reads chatIsVisible to keep the window up while chat is visible, even when the
     * container reports zero size.
     */
    abstract val observeChatVisibility: ObserveChatVisibility
    //endregion


    fun start(
        stage: Stage
    ) {
        // Registered before show(), so focus gained when the stage first appears already reaches
        // the Windows listener.
        stage.title = getApplicationName()
        registerForStageFocusChanges(stage)
        logger.info { "Starting application" }
        // JavaFX requires initStyle before the stage is first shown; it throws
        // IllegalStateException afterwards.
        stage.initStyle(StageStyle.TRANSPARENT)
        stage.isAlwaysOnTop = true

        // Closing the window from outside is turned into the quit-confirmation flow instead of an
        // immediate exit.
        listenForAppBeingClosedFromTrayIcon(stage)

        setWindowsFlags()

        val screenBounds = currentScreenState.currentScreenBounds

        // Create container
        soloContainer = SoloContainer { width, height ->
            resizeStage(stage, width, height)
        }
        // Sets the disambiguation list size for this screen, then pins the stage to the visual
        // bounds once the coroutine runs.
        lifecycleScope.launch {
            configureViewsForTheScreen()
            setCoordinates(stage, currentScreenState.currentScreenVisualBounds)
        }
        // Forwards widget button clicks to the callbacks the subclass provides.
        soloContainer.widgetListener = object : WidgetListener {
            override fun onHelpClicked() = openHelpFunction()
            override fun onOpenAccessibilitySettingsClicked() = openAccessibilitySettings()
            override fun onReRequestMicrophonePermissionsClicked() = reRequestMicrophonePermissions()
        }



        // Create Scene
        val scene = Scene(soloContainer, screenBounds.width, screenBounds.height)
        // Example: visual bounds of 1366×768 give 0.9 by width and 0.8 by height (768 > 700), so
        // the factor is 0.8.
        val overlayScaleFactor = calculateOverlayScaleFactor(currentScreenState.currentScreenVisualBounds)
        // The same stylesheet is loaded again for the FTUE scene in showFtue.
        scene.stylesheets.add(javaClass.getResource("/styles/solo.css")?.toExternalForm())

        // keep the stage inside the screen's left edge
        stage.x = (screenBounds.maxX - scene.width * overlayScaleFactor)
            .coerceAtLeast(screenBounds.minX)
        // Provisional position; setCoordinates later moves y to the top of the bounds passed to
        // it.
        stage.y = 0.0

        // Queued behind the current FX task. When start runs on the FX thread, this happens after
        // stage.show() below, with the container's real size.
        Platform.runLater {
            stage.height = soloContainer.height * overlayScaleFactor
            // Capped at the screen width, matching the cap in resizeStage.
            stage.width = (soloContainer.width * overlayScaleFactor).coerceAtMost(screenBounds.width)
            setCoordinates(stage, screenBounds)
        }


        // Together with the TRANSPARENT stage style, only the container's drawn content is
        // visible.
        scene.fill = Color.TRANSPARENT
        stage.scene = scene
        // Set again right before show(), as well as earlier.
        stage.isAlwaysOnTop = true
        stage.show()

        // This first resizeStage call attaches overlayTransform and decides between minimizing and
        // restoring the window.
        Platform.runLater {
            resizeStage(stage, soloContainer.calculatedWidth, soloContainer.calculatedHeight)
        }



        // The tray icon is built on the FX thread. It takes the current tray state because the
        // collector in initViewModels may have fired before the icon existed.
        Platform.runLater {
            trayIcon =
                TrayIcon { onTrayIconClicked() }.apply {
                    state = statusViewModel.trayIconState.value
                }
        }

        // Quit requests coming from elsewhere go through the same confirmation dialog as a window
        // close.
        quitAppRequestUseCase.quitRequestHandler = {
            handleCloseRequest()
        }

        // Lets showChangeRegionFlow be triggered through the use case.
        changeRegionUseCase.delegate = this

        // Called after soloContainer is assigned, because several collectors write to it right
        // away.
        initViewModels(stage)
        logger.info { "View models initialized" }

        // Queued behind the earlier runLater blocks, so the chat bot starts after the tray icon is
        // created.
        Platform.runLater {
            initializeChatBotUseCase()
        }
    }

    /**
     * Only close requests that nothing has consumed yet are intercepted.
     */
    private fun listenForAppBeingClosedFromTrayIcon(primaryStage: Stage) {
        primaryStage.onCloseRequest = EventHandler { event ->
            if (event.eventType == WindowEvent.WINDOW_CLOSE_REQUEST && !event.isConsumed) {
                // Consuming the event stops JavaFX from hiding the window. The app then ends only
                // through the dialog's quit action.
                event.consume()
                handleCloseRequest()
            }
        }
    }

    /**
     * Runs everything on the FX thread, whichever thread the quit request came from.
     */
    private fun handleCloseRequest() {
        Platform.runLater {
            // The cancel and rejected actions are empty, so dismissing the dialog leaves the app
            // running. Only the quit action broadcasts quit = true.
            val alert = AlertDialog(
                alertTitle = Strings.NORTADOR_ORIGIN,
                alertMessage = Strings.EXIT_CONFIRMATION_MESSAGE,
                cancelButtonTitle = Strings.EXIT_CONFIRMATION_BUTTON_CANCEL,
                quitButtonTitle = Strings.EXIT_CONFIRMATION_BUTTON_QUIT,
                // add nothing
                alertCancelAction = {},
                rejectedAction = {},
                alertQuitAction = {
                    quitOrRestartBroadcastUseCase(quit = true)
                },
            )
            // The chat bot's always-on-top is lowered so the dialog is not hidden behind it. It is
            // restored at the end even if showing the dialog failed, because that failure is
            // caught.
            setChatBotAlwaysOnTopUseCase(false)
            try {
                runUiRetrying(attempts = 10, delayTime = 100, onRetry = {}) {
                    alert.showDialog()
                }
            } catch (ex: IllegalStateException) {
                // A failure to show the dialog is reported wrapped as SilentlyIgnoredUiException
                // instead of propagating out of the runLater block.
                CrashReporter.instance.captureException(
                    SilentlyIgnoredUiException(
                        "Unable to display Quit dialog",
                        ex
                    )
                )
            }
            setChatBotAlwaysOnTopUseCase(true)
        }
    }


    /**
     * Lowers the chat bot's always-on-top for the two dialogs and restores it afterwards.
     */
    override fun showChangeRegionFlow(current: Region) {
        Platform.runLater {
            setChatBotAlwaysOnTopUseCase(false)

            // Filled only by the selection callback. It is read right after showDialog() returns,
            // so a choice counts only if the callback ran before that return.
            var region: Region? = null
            // make sure the user explicitly confirms the region selection
            RegionSelectionDialog(current, rejectedAction = {

            }, regionSelectionAction = { selectedRegion, _ ->
                region = selectedRegion
            }).showDialog()

            region?.let {
                // Uses reference identity, so picking the current region ends the flow without a
                // confirmation dialog.
                if (it !== current) {
                    RegionConfirmationDialog(
                        region = it,
                        regionConfirmedAction = { _, confirmed ->
                            if (confirmed) {
                                // Only a confirmed choice broadcasts a restart (quit = false)
                                // carrying the new region; cancel and reject do nothing.
                                quitOrRestartBroadcastUseCase(
                                    quit = false, requestedRegion = it
                                )
                            }
                        },
                        cancelAction = {
                            // nothing to do
                        },
                        rejectedAction = {

                        },
                    ).showDialog()
                }
            }

            setChatBotAlwaysOnTopUseCase(true)
        }
    }

    /**
     * Focus tracking is installed only on Windows; on other systems focus changes never toggle the
     * toolbar.
     */
    private fun registerForStageFocusChanges(primaryStage: Stage) {
        when (targetOs) {
            SystemOs.WINDOWS -> {
                primaryStage.focusedProperty().addListener(InvalidationListener {
                    // Reacts only when the stage gains focus and no tray click happened in the
                    // last 500 ms.
                    if (
                        primaryStage.focusedProperty().value &&
                        !isFocusAcquiredFromTrayIcon.get()
                    ) {
                        onFocusChanged()
                    }
                })
            }

            else -> logger.debug { "Stage focus changes are not tracked on this OS" }
        }
    }

    /**
     * Deferred to the FX thread through runLater.
     */
    private fun setWindowsFlags() {
        Platform.runLater { uiHelper.setWindowFlags() }
    }

    private fun onFocusAcquiredFromTrayIcon() {
        isFocusAcquiredFromTrayIcon.set(true)

        // ignore focus events coming from tray icon clicks for some time
        lifecycleScope.launch {
            // Tray clicks always toggle the toolbar directly, so focus events in this window are
            // ignored. Otherwise one click would toggle it twice and cancel itself out.
            delay(500)
            isFocusAcquiredFromTrayIcon.set(false)
        }
    }

    private fun onTrayIconClicked() {
        // The suppression flag is set before the toggle, so the focus event that the click causes
        // is already ignored.
        onFocusAcquiredFromTrayIcon()
        widgetViewModel.toggleToolbarVisibility()
        avatarViewModel.onAvatarEvent(SoloAvatarEvent.TrayIconClicked)
        clickEvents.track("TRAY_ICON")
    }

    private fun onFocusChanged() {
        widgetViewModel.toggleToolbarVisibility()
    }

    /**
     * Rounds each size half-up, clamps it to at least 1 and then scales it. Example: w = 299.6, h
     * = 0.2, factor 0.8 gives width 300 × 0.8 = 240 and height max(0, 1) × 0.8 = 0.8.
     */
    private fun resizeStage(stage: Stage, w: Double, h: Double) {
        val currentScreenBounds = currentScreenState.currentScreenVisualBounds

        val scaleFactor = calculateOverlayScaleFactor(currentScreenBounds)
        stage.width = (max((w + 0.5).toInt().toDouble(), 1.0) * scaleFactor).coerceAtMost(currentScreenBounds.width)
        stage.height = max((h + 0.5).toInt().toDouble(), 1.0) * scaleFactor
        // The old scale is removed first, then a new one pivoting at (stage.width, 0) is added, so
        // only one overlay scale is ever attached to the root.
        stage.scene?.root?.let { root ->
            overlayTransform?.let { root.transforms.remove(it) }
            overlayTransform = Transform.scale(scaleFactor, scaleFactor, stage.width, 0.0).also {
                root.transforms.add(it)
            }
        }

        // x depends on the new width, so the stage is repositioned after every resize.
        setCoordinatesImmediately(stage, currentScreenBounds)

        // The new stage height decides whether the FTUE pane is enabled.
        checkFtueCollision(stage.height)

        // Hide the screen and minimize if none of the elements are visible
        if ((w <= 0 || h <= 0) && !observeChatVisibility.chatIsVisible.value) {
            // The minimize path is chosen from the raw w and h, not the clamped size, and only
            // while chat is hidden.
            lifecycleScope.launch {
                hideAppNotificationUseCase()
            }

            uiHelper.deactivateWindow()
            uiHelper.unHide()
            uiHelper.minimize()
        } else {
            // Any non-empty size, or visible chat, brings the window back.
            uiHelper.restore()
        }
    }

    /**
     * The stricter of the two factors wins. Width thresholds are inclusive (1500 gives 1.0);
     * height thresholds come from calculateFtueScaleFactor.
     */
    private fun calculateOverlayScaleFactor(bounds: Rectangle2D): Double {
        val hScaleFactor = calculateFtueScaleFactor(bounds.height)

        val wScaleFactor = when {
            bounds.width >= 1500 -> 1.0
            bounds.width >= 1350 -> 0.9
            bounds.width >= 1200 -> 0.8
            bounds.width >= 1050 -> 0.7
            bounds.width >= 1000 -> 0.65
            else -> 0.5
        }

        return min(hScaleFactor, wScaleFactor)
    }

    /**
     * Each flow is collected in its own lifecycleScope coroutine, so collectors run independently.
     * startObserving is called only after all of them have been launched.
     */
    private fun initViewModels(primaryStage: Stage) {
        lifecycleScope.launch {
            // Consecutive states with the same stateClearKey are dropped, so each sound change
            // fires once per key change.
            avatarViewModel.avatarState
                .distinctUntilChangedBy { it.stateClearKey }
                .collect { state ->
                    when (state) {
                        is AvatarState.AudioTranscribing -> {
                            systemSoundManager.startMicProcessingSound()
                        }

                        is AvatarState.Hidden -> {
                            if (state.clear) {
                                // Sounds are reset only for hidden states flagged as clear.
                                systemSoundManager.reset()
                            }
                        }

                        else -> {
                            // ignore
                        }
                    }
                }
        }

        lifecycleScope.launch {
            // A null argument tells the container to remove the sticky notification.
            stickyNotificationViewModel.viewState.collect { state ->
                when (state) {
                    is StickyNotificationViewState.ShowingStickyNotification -> {
                        soloContainer.onStickyNotificationStateChanged(state)
                    }

                    is StickyNotificationViewState.Hidden -> {
                        soloContainer.onStickyNotificationStateChanged(null)
                    }
                }
            }
        }

        lifecycleScope.launch {
            // collectLatest drops a pending pair if a newer one arrives before it is handled.
            getFocusObservable(
                avatarStateObservable = avatarViewModel.avatarState,
                toolbarIsVisibleObservable = widgetViewModel.widgetState
            ).collectLatest { (avatar, toolbarIsVisible) ->
                Platform.runLater {
                    // Activates the window only when an avatar state exists and the toolbar is
                    // visible.
                    if (avatar != null && toolbarIsVisible) {
                        uiHelper.activateWindow()

                        // Snap the widget to foreground
                        primaryStage.isAlwaysOnTop = false
                        // Switching always-on-top off and then on brings the stage to the front.
                        // On macOS the "on" step waits for a later FX pulse.
                        if (targetOs.isMac) {
                            Platform.runLater { primaryStage.isAlwaysOnTop = true }
                        } else {
                            primaryStage.isAlwaysOnTop = true
                        }

                        // Focus search field
                        Platform.runLater {
                            // Queued after the always-on-top toggle, so focus is requested once
                            // the window is in front.
                            soloContainer.requestFocusOnSearchField()
                        }
                    }
                }
            }
        }

        lifecycleScope.launch {
            // Repeated equal mic events are dropped. A release also toggles the toolbar, unlike
            // the separate avatarEvent collector further down.
            statusViewModel.isMicPressed()
                .distinctUntilChanged()
                .collect {
                    Platform.runLater {
                        when (it) {
                            is AvatarEvent.ToggleMic -> {
                                when (it) {
                                    is AvatarEvent.ToggleMic.Pressed -> {
                                        avatarViewModel.onAvatarEvent(SoloAvatarEvent.ToggleMic.Pressed)
                                    }

                                    is AvatarEvent.ToggleMic.Released -> {
                                        avatarViewModel.onAvatarEvent(SoloAvatarEvent.ToggleMic.Released)
                                        widgetViewModel.toggleToolbarVisibility()
                                    }

                                    is AvatarEvent.ToggleMic.Clicked -> {
                                        avatarViewModel.onAvatarEvent(SoloAvatarEvent.ToggleMic.Clicked)
                                    }
                                }
                            }

                            else -> { /* Not supported */
                            }
                        }

                    }
                }
        }

        lifecycleScope.launch {
            // Events that arrive before the tray icon exists are skipped; the icon takes the
            // current value when it is created.
            statusViewModel.trayIconState.collect {
                trayIcon?.state = it
            }
        }

        lifecycleScope.launch {
            widgetViewModel.widgetState.collect { soloContainer.onWidgetViewStateChanged(it) }
        }

        lifecycleScope.launch {
            timerViewModel.timerViewState.collect { soloContainer.onTimerViewStateChanged(it) }
        }

        lifecycleScope.launch {
            // Only changes in popup-menu visibility reach the container, on the FX thread.
            widgetViewModel.widgetState.map { it.toolbarPopupMenuIsVisible }
                .distinctUntilChanged()
                .collect { toolbarPopupMenuIsVisible ->
                    Platform.runLater {
                        soloContainer.onToolbarPopupMenuVisibilityChanged(toolbarPopupMenuIsVisible)
                    }
                }
        }

        lifecycleScope.launch {
            timerViewModel.timerVisibility.collect {
                // Copies each timer visibility value into uiHelper as it arrives.
                uiHelper.uiCronVisibility = it
            }
        }

        lifecycleScope.launch {
            // Clicked is matched by equality before the ToggleMic branch, so that branch's else
            // only sees other ToggleMic subtypes. Only ShowAvatarEvent is moved to the FX thread.
            statusViewModel.avatarEvent.collect { avatarEvent ->
                when (avatarEvent) {
                    AvatarEvent.ToggleMic.Clicked -> {
                        avatarViewModel.onAvatarEvent(SoloAvatarEvent.ToggleMic.Clicked)
                    }

                    is AvatarEvent.ToggleMic -> {
                        when (avatarEvent) {
                            is AvatarEvent.ToggleMic.Pressed ->
                                avatarViewModel.onAvatarEvent(SoloAvatarEvent.ToggleMic.Pressed)

                            is AvatarEvent.ToggleMic.Released ->
                                avatarViewModel.onAvatarEvent(SoloAvatarEvent.ToggleMic.Released)

                            else -> { /* Do nothing */
                            }
                        }
                    }

                    is AvatarEvent.UpdateAvatarEvent -> avatarViewModel.onAvatarEvent(avatarEvent)

                    is AvatarEvent.ShowAvatarEvent -> {
                        Platform.runLater {
                            avatarViewModel.onAvatarEvent(avatarEvent)
                        }
                    }
                }
            }
        }

        lifecycleScope.launch {
            // Runs on each change in toolbar visibility; the context menu is hidden only when the
            // toolbar appears.
            widgetViewModel.widgetState.map { it.toolbarIsVisible }
                .distinctUntilChanged()
                .collect {
                    Platform.runLater {
                        if (it) {
                            // Hide the Avatar Context Menu
                            soloContainer.hideAvatarContextMenu()
                        }
                    }
                }
        }

        lifecycleScope.launch {
            // Opens or closes the FTUE stage to follow the view model's state.
            ftueViewModel.ftueState.collect { state ->
                when (state) {
                    is FtueState.Shown -> {
                        showFtue()
                    }

                    is FtueState.Hidden -> {
                        hideFtue()
                    }
                }
            }
        }

        lifecycleScope.launch {
            // Each new toolbar state rebuilds the container's toolbar with the current callbacks.
            toolbarViewModel.toolbarState.collect {
                soloContainer.onToolbarStateUpdate(
                    toolbarState = it,
                    loginFunction = loginFunction,
                    installBrowserExtension = installBrowserExtension,
                    openPersonalizationMenu = { soloContainer.toggleBaseMenuPopup() },
                    batteryLevelUseCase = batteryLevelUseCase,
                    recommendationCallback = {
                        recommendationViewModel.displayRecommendations(recommendationEvents)
                    },
                    hasMicrophonePermission = statusViewModel::hasMicrophonePermission
                )
            }
        }

        lifecycleScope.launch {
            // Uses the same stateClearKey deduplication as the sound collector, but keeps only
            // hidden states.
            val filteredAvatarState = avatarViewModel.avatarState
                .distinctUntilChangedBy { it.stateClearKey }
                // Only let hidden avatar states through
                .filter { avState -> avState is AvatarState.Hidden }

            filteredAvatarState.collectLatest {
                // A visible toolbar is dismissed whenever the avatar goes hidden. Tracking runs in
                // its own coroutine, so the dismissal does not wait for it.
                if (widgetViewModel.widgetState.value.toolbarIsVisible) {
                    lifecycleScope.launch { clickEvents.track("TOOLBAR") }
                    widgetViewModel.onToolbarEscapeClick()
                }
            }
        }

        lifecycleScope.launch {
            recommendationViewModel.avatarEvents.collect {
                // The avatar event is delivered first; the toolbar toggle is then queued on the FX
                // thread.
                avatarViewModel.onAvatarEvent(it)
                Platform.runLater {
                    widgetViewModel.toggleToolbarVisibility()
                }
            }
        }

        // Turns on the status view model's observation once the collectors are in place.
        statusViewModel.startObserving()
    }

    private fun showFtue() {
        // At most one FTUE window exists: any earlier one is closed before a new one is built.
        ftueStage?.close()

        val ftueComponent = FtueContainerPane().apply {
            listener = object : FTUEListener {
                // The back button and remind-later both dismiss with skout = true and differ only
                // in the tracked remind flag. Done dismisses with skout = false.
                override fun pageChange(pageId: FtuePageId) {
                    clickEvents.trackFtuePageChange(pageId)
                }

                override fun backButtonClicked() {
                    ftueViewModel.dismissFtue(skout = true)
                    clickEvents.trackFtueRemind(remind = true)
                }

                override fun doneNotShowAgain(finished: Boolean) {
                    ftueViewModel.dismissFtue(skout = false)
                    clickEvents.trackFtueCompleted(completed = finished)
                }

                override fun doneRemindMeLater() {
                    ftueViewModel.dismissFtue(skout = true)
                    clickEvents.trackFtueRemind(remind = false)
                }

                // Clears the avatar and closes both the toolbar and its popup menu.
                override fun enableFtueClicked() {
                    avatarViewModel.onAvatarEvent(BaseAvatarEvent.ClearToHidden)
                    widgetViewModel.onToolbarEscapeClick()
                    widgetViewModel.onToolbarPopupMenuEscapeClick()
                }
            }
        }

        val ftueCssFile = javaClass.getResource("/styles/solo.css")?.toExternalForm()
        // 360×612 is the unscaled size that setFtuePosition multiplies.
        val ftueScene = Scene(ftueComponent, 360.0, 612.0).apply {
            stylesheets.add(ftueCssFile)
            fill = Color.TRANSPARENT
        }

        // Positioned once before show() and again from a coroutine on MainScope, which runs the
        // second call in a later dispatch.
        val ftueStage = Stage(StageStyle.TRANSPARENT).apply {
            isAlwaysOnTop = true
            title = "FTUE"
            scene = ftueScene
            setFtuePosition(this)
            show()
        }

        MainScope().launch {
            setFtuePosition(ftueStage)
        }

        // The field is assigned only after show(), so checkFtueCollision sees the new stage from
        // then on.
        this.ftueStage = ftueStage
        lifecycleScope.launch {
            delay(1000)
            // The greeting is sent one second after the FTUE opens.
            avatarViewModel.onAvatarEvent(BaseAvatarEvent.CloudResponseReceived(Strings.FTUE_HI_NORTADOR))
        }
    }

    /**
     * Example: visual height 768 gives a factor of 0.8, so the stage is 288×489.6 at x = maxX −
     * 300.8 and y = maxY − 502.4. That leaves a margin of 16 × 0.8 = 12.8 on the right and bottom.
     */
    private fun setFtuePosition(ftueStage: Stage) {
        val primaryScreenBounds = currentScreenState.currentScreenVisualBounds
        val scaleFactor = calculateFtueScaleFactor(primaryScreenBounds.height)

        ftueStage.width = 360.0 * scaleFactor
        ftueStage.height = 612.0 * scaleFactor
        ftueStage.x = primaryScreenBounds.maxX - 376.0 * scaleFactor
        ftueStage.y = primaryScreenBounds.maxY - 628.0 * scaleFactor
        ftueTransform?.let { ftueStage.scene.root.transforms.remove(it) }
        // Uses the same remove-then-add scale handling as resizeStage, pivoting at the origin.
        ftueTransform = Transform.scale(scaleFactor, scaleFactor, 0.0, 0.0).also {
            ftueStage.scene.root.transforms.add(it)
        }
    }

    private fun hideFtue() {
        // Setting the field to null stops checkFtueCollision from touching the closed stage.
        ftueStage?.close()
        ftueStage = null
    }

    /**
     * Enables the pane when abs(y) is greater than the avatar height minus 20. Example: for an
     * avatar 240 high, the FTUE stage's y must be beyond 220.
     */
    private fun checkFtueCollision(avatarHeight: Double) {
        ftueStage?.let { stg ->
            val primaryScreenBounds = currentScreenState.currentScreenVisualBounds
            logger.debug { "Checking FTUE collision" }
            logger.debug { "Screen bounds: $primaryScreenBounds" }
            logger.debug { "Avatar height: $avatarHeight" }
            logger.debug { "FTUE stage y: ${stg.y}" }
            // The pane is updated only when the scene root is an FtueContainerPane.
            if (stg.scene.root is FtueContainerPane) {
                (stg.scene.root as FtueContainerPane).enableDisable(abs(stg.y) > (avatarHeight - 20))
            }
        }
    }

    private fun configureViewsForTheScreen() {
        val primaryScreenBounds = currentScreenState.currentScreenVisualBounds

        // Sets a static value shared by every DisambiguationList. Example: a visual height of 768
        // falls under 790, so 6 items.
        DisambiguationList.MAX_ITEM_COUNT = when {
            primaryScreenBounds.height < 600 -> 4
            primaryScreenBounds.height < 690 -> 5
            primaryScreenBounds.height < 790 -> 6
            primaryScreenBounds.height < 870 -> 7
            else -> 8
        }
    }

    private fun calculateFtueScaleFactor(height: Double): Double {
        // Thresholds are exclusive: a height of exactly 900 gives 0.9, and 600 or less gives 0.4.
        return when {
            height > 900 -> 1.0
            height > 800 -> 0.9
            height > 700 -> 0.8
            height > 600 -> 0.6
            else -> 0.4
        }
    }

    fun stop() {
        // Clears the avatar, status, timer and widget view models; the others are not cleared
        // here.
        avatarViewModel.onClearViewModel()
        statusViewModel.onClearViewModel()
        timerViewModel.onClearViewModel()
        widgetViewModel.onClearViewModel()
    }

    private fun setCoordinates(
        primaryStage: Stage,
        bounds: Rectangle2D
    ) {
        // Passes straight through to setCoordinatesImmediately.
        setCoordinatesImmediately(primaryStage, bounds)
    }

    /**
     * Right-aligns the stage within the bounds. Example: maxX 1920 and width 240 give x 1680. A
     * stage wider than the bounds is held at minX.
     */
    private fun setCoordinatesImmediately(
        primaryStage: Stage,
        bounds: Rectangle2D
    ) {
        // keep the stage inside the screen's left edge
        primaryStage.x = (bounds.maxX - primaryStage.width)
            .coerceAtLeast(bounds.minX)
        primaryStage.y = bounds.minY
    }

    companion object {
        private const val IS_DEBUG = false
    }
}
