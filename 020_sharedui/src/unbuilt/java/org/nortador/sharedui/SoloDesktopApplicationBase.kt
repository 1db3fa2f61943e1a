/*
 * Runs the solo-mode desktop overlay: a transparent, always-on-top JavaFX window pinned to the
 * top-right of the current screen, a tray icon, and an optional onboarding (FTUE) window in the
 * bottom-right corner. start builds the stage and SoloContainer, then initViewModels launches
 * coroutines in lifecycleScope that collect view-model flows and push their values into the
 * container, tray icon, sound manager and chat bot. The window follows the container's computed
 * size through resizeStage, which scales content by a factor taken from screen width and height,
 * re-pins the window, and minimizes it when empty. Subclasses supply every view model, use case
 * and callback through the abstract members.
 */
package org.nortador.sharedui

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.min

import javafx.application.Platform
import javafx.beans.InvalidationListener
import javafx.event.EventHandler
import javafx.geometry.Rectangle2D
import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javafx.scene.paint.Color
import javafx.scene.transform.Transform
import javafx.stage.Stage
import javafx.stage.StageStyle
import javafx.stage.WindowEvent

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

import org.nortador.common.crashreporter.CrashReporter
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
import org.nortador.sharedui.utils.ClickEvents
import org.nortador.sharedui.utils.JavaFxBaseApp
import org.nortador.sharedui.utils.RecommendationEvents
import org.nortador.sharedui.utils.SystemOs
import org.nortador.sharedui.utils.targetOs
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
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.SetChatBotAlwaysOnTopUseCase

/**
 * Base class of the desktop application running in solo mode.
 *
 */
abstract class SoloDesktopApplicationBase : JavaFxBaseApp() {
    /**
     * Null until start creates it in a later FX pulse; collectors update it with ?., so values
     * that arrive before then are skipped.
     */
    private var trayIcon: TrayIcon? = null
    /**
     * Assigned in start before any collector is launched, so the callbacks and collectors that use
     * it find it set.
     */
    internal lateinit var soloContainer: SoloContainer
    /**
     * The scale currently applied to the main scene root, kept so resizeStage can remove it before
     * adding a new one; otherwise the scales would stack and multiply.
     */
    private var overlayTransform: Transform? = null
    /**
     * Non-null only while the FTUE window is open; showFtue closes and replaces it, hideFtue
     * clears it, and checkFtueCollision does nothing while it is null.
     */
    private var ftueStage: Stage? = null
    /**
     * The scale on the FTUE root, kept for the same remove-then-add reason as overlayTransform;
     * after a new stage is built, removing the old instance from the new root's list changes
     * nothing.
     */
    private var ftueTransform: Transform? = null

    /**
     * Keeps track of whether the app stage should have been activated by the user's click on the tray icon.
     */
    private var isFocusAcquiredFromTrayIcon = AtomicBoolean(false)

    /**
     * Receives avatar, widget and timer state from the collectors in initViewModels.
     */
    internal val systemSoundManager = SystemSoundManager(lifecycleScope)

    abstract val statusViewModel: StatusViewModel

    abstract val avatarViewModel: AvatarViewModel

    abstract val timerViewModel: TimerViewModel

    abstract val widgetViewModel: WidgetViewModel

    abstract val toolbarViewModel: ToolbarViewModel

    abstract val ftueViewModel: FTUEViewModel

    abstract val recommendationViewModel: RecommendationViewModel

    abstract val loginFunction: () -> Unit

    abstract val installBrowserExtension: () -> Unit

    abstract val openAccessibilitySettings: () -> Unit

    abstract val reRequestMicrophonePermissions: () -> Unit

    abstract val openHelpFunction: () -> Unit

    abstract val quitAppRequestUseCase: QuitAppRequestUseCase

    abstract val hideAppNotificationUseCase: HideAppNotificationUseCase

    abstract val currentScreenState: CurrentScreenState

    abstract val getApplicationName: GetApplicationName

    abstract val initializeChatBotUseCase: InitializeChatBotUseCase

    abstract val setChatBotAlwaysOnTopUseCase: SetChatBotAlwaysOnTopUseCase

    abstract val clickEvents: ClickEvents

    abstract val recommendationEvents: RecommendationEvents

    abstract val uiHelper: UIHelper

    abstract val observeChatVisibility: ObserveChatVisibility

    override fun start(stage: Stage) {
        stage.title = getApplicationName()
        registerForStageFocusChanges(stage)
        // Every thread without its own handler falls back to this one, which logs the exception
        // and reports it to the crash reporter.
        Thread.setDefaultUncaughtExceptionHandler { _, e ->
            logger.error(e) { "Uncaught exception" }
            CrashReporter.instance.captureException(e)
        }
        logger.info { "Starting application" }
        // JavaFX only accepts a stage style before the stage is first shown, so this has to stay
        // ahead of stage.show().
        stage.initStyle(StageStyle.TRANSPARENT)
        stage.isAlwaysOnTop = true
        listenForAppBeingClosedFromTrayIcon(stage)
        setWindowsFlags()
        // The full screen bounds size the scene here, while resizeStage and the positioning code
        // use the visual bounds.
        val screenBounds = currentScreenState.currentScreenBounds
        // Each size the container reports goes straight to resizeStage, so the window follows the
        // content.
        soloContainer = SoloContainer { w, h -> resizeStage(stage, w, h) }
        lifecycleScope.launch {
            // Resizes again on every chat visibility change, because resizeStage decides between
            // minimizing and restoring partly from chatIsVisible.
            observeChatVisibility.chatIsVisible.collect {
                resizeStage(stage, soloContainer.calculatedWidth, soloContainer.calculatedHeight)
            }
        }
        soloContainer.widgetListener = object : WidgetListener {
            override fun onEscapeClick() {
                widgetViewModel.onToolbarEscapeClick()
            }
        }
        val scene = Scene(soloContainer, screenBounds.width, screenBounds.height)
        val overlayScaleFactor = calculateOverlayScaleFactor(currentScreenState.currentScreenVisualBounds)
        scene.stylesheets.add(javaClass.getResource("/styles/solo.css")?.toExternalForm())
        // Puts the right edge of the scaled scene on the screen's right edge, clamped to minX;
        // with a 1920-wide screen at minX 0 and a factor of 1.0 this gives 0.
        stage.x = scene.width.let { screenBounds.maxX - it * overlayScaleFactor }.coerceAtLeast(screenBounds.minX)
        stage.y = 0.0

        // Runs after the current pulse, once the container has laid out, and sizes the window from
        // its real size, capping the width at the screen width.
        Platform.runLater {
            stage.height = soloContainer.height * overlayScaleFactor
            stage.width = (soloContainer.width * overlayScaleFactor).coerceAtMost(screenBounds.width)
            setCoordinates(stage, screenBounds)
        }
        scene.fill = Color.TRANSPARENT
        stage.scene = scene
        stage.isAlwaysOnTop = true
        stage.show()
        // A later pass through resizeStage with the container's calculated size replaces the
        // earlier sizing and also installs the scale transform.
        Platform.runLater {
            val w = soloContainer.calculatedWidth
            val h = soloContainer.calculatedHeight
            resizeStage(stage, w, h)
        }
        Platform.runLater {
            trayIcon = TrayIcon { onTrayIconClicked() }
        }
        // A quit requested through the use case shows the same confirmation dialog as a window
        // close.
        quitAppRequestUseCase.setQuitRequestHandler { handleCloseRequest() }
        initViewModels(stage)
        logger.info { "Application started" }
        // Delay chat bot init to the next main loop iteration
        Platform.runLater { initializeChatBotUseCase.invoke() }
    }

    private fun listenForAppBeingClosedFromTrayIcon(stage: Stage) {
        // Every close request that has not been consumed yet is consumed here, so the window stays
        // open unless the user picks Quit in the dialog.
        stage.onCloseRequest = EventHandler { evt ->
            if (evt.eventType == WindowEvent.WINDOW_CLOSE_REQUEST && !evt.isConsumed) {
                // Consume the close request and ask the user for confirmation instead.
                evt.consume()
                handleCloseRequest()
            }
        }
    }

    /**
     * Posted with runLater, so it can be called from any thread. The chat bot's always-on-top is
     * switched off while the blocking dialog is open and switched back on after showAndWait
     * returns, whatever the choice. Closing the dialog without a button gives an empty result, so
     * the app does not exit.
     */
    private fun handleCloseRequest() {
        Platform.runLater {
            val quit = ButtonType("Quit")
            val cancel = ButtonType("Cancel")
            val alert = Alert(Alert.AlertType.NONE, "Are you sure you want to quit the Nova app? Voice requests and some remote control functions will no longer work.", quit, cancel).apply {
                title = "Nova Hub"
            }
            setChatBotAlwaysOnTopUseCase(false)
            alert.showAndWait().filter { it == quit }.ifPresent {
                Platform.exit()
            }
            setChatBotAlwaysOnTopUseCase(true)
        }
    }

    private fun registerForStageFocusChanges(stage: Stage) {
        // Stage focus changes toggle the toolbar only on Windows; elsewhere they are ignored.
        if (targetOs == SystemOs.WINDOWS) {
            stage.focusedProperty().addListener(InvalidationListener {
                // Only focus gains count, and none within 500 ms of a tray click: the click has
                // already toggled the toolbar, and a second toggle from the focus gain would undo
                // it.
                if (stage.focusedProperty().value && !isFocusAcquiredFromTrayIcon.get()) {
                    onFocusChanged()
                }
            })
        } else {
            logger.debug { "Stage focus changes are ignored on this OS" }
        }
    }

    private fun setWindowsFlags() {
        // Deferred to the FX thread; by the time it runs, start has already shown the stage.
        Platform.runLater {
            uiHelper.setWindowFlags()
        }
    }

    /**
     * Raises the flag and lowers it again 500 ms later in a coroutine, which is the window in
     * which focus gains are ignored.
     */
    private fun onFocusAcquiredFromTrayIcon() {
        isFocusAcquiredFromTrayIcon.set(true)
        lifecycleScope.launch {
            delay(500)
            isFocusAcquiredFromTrayIcon.set(false)
        }
    }

    /**
     * Raises the flag first, so that the focus gain caused by this click does not toggle the
     * toolbar a second time.
     */
    private fun onTrayIconClicked() {
        onFocusAcquiredFromTrayIcon()
        widgetViewModel.toggleToolbarVisibility()
        avatarViewModel.onAvatarEvent(SoloAvatarEvent.TrayIconClicked)
        clickEvents.track("TRAY_ICON")
    }

    private fun onFocusChanged() {
        widgetViewModel.toggleToolbarVisibility()
    }

    /**
     * Rounds each size to the nearest integer with a minimum of 1, multiplies it by the scale
     * factor and caps the width at the visual width. Example: w=300.4, h=0 on a 1280x720 screen
     * gives a factor of 0.8 (both tiers), width 240 and height 0.8; since h is zero and the chat
     * is hidden, the window is then minimized.
     */
    internal fun resizeStage(stage: Stage, w: Double, h: Double) {
        val currentScreenBounds = currentScreenState.currentScreenVisualBounds
        val scaleFactor = calculateOverlayScaleFactor(currentScreenBounds)
        val newWidth = ((w + 0.5).toInt().coerceAtLeast(1) * scaleFactor).coerceAtMost(currentScreenBounds.width)
        val newHeight = (h + 0.5).toInt().coerceAtLeast(1) * scaleFactor

        stage.width = newWidth
        stage.height = newHeight

        if (stage.scene != null && stage.scene.root != null) {
            val view = stage.scene.root
            if (overlayTransform != null) {
                view.transforms.remove(overlayTransform)
            }
            // Pivot at the window's top-right corner (stage.width is already the scaled width), so
            // the content shrinks toward the corner the window is pinned to.
            overlayTransform = Transform.scale(scaleFactor, scaleFactor, stage.width, 0.0)
            view.transforms += overlayTransform
        }

        // Set coordinates after scaling has been applied
        setCoordinatesImmediately(stage, currentScreenBounds)

        // Uses the new window height as the avatar height when deciding whether the FTUE window
        // overlaps it.
        checkFtueCollision(stage.height)
        // Minimize the window when there is nothing to show and the chat is hidden
        if ((w <= 0.0 || h <= 0.0) && !observeChatVisibility.chatIsVisible.value) {
            // Make sure to un-show the modal (in case it's shown)
            lifecycleScope.launch { hideAppNotificationUseCase.invoke() }
            uiHelper.deactivateWindow()
            uiHelper.unHide()
            uiHelper.minimize()
        } else {
            // Any positive size, or a visible chat, restores the window instead.
            uiHelper.restore()
        }
    }

    /**
     * Takes the width tier and the height-based FTUE factor and returns the smaller of the two.
     * Example: 1366x768 gives 0.9 by width and 0.8 by height (768 > 700), so 0.8.
     */
    private fun calculateOverlayScaleFactor(bounds: Rectangle2D): Double {
        val ftueScaleFactor: Double = calculateFtueScaleFactor(bounds.height)

        val sf: Double = when {
            bounds.width >= 1500 -> 1.0
            bounds.width >= 1350 -> 0.9
            bounds.width >= 1200 -> 0.8
            bounds.width >= 1050 -> 0.7
            bounds.width >= 1000 -> 0.65
            else -> 0.5
        }

        return min(ftueScaleFactor, sf)
    }

    /**
     * Each launch is an independent collector in lifecycleScope; statusViewModel.startObserving is
     * called once all of them have been launched.
     */
    private fun initViewModels(stage: Stage) {
        lifecycleScope.launch {
            // Only changes to state or position pass through; for each, the list size is
            // recomputed for the screen and the avatar and sounds are updated.
            avatarViewModel.avatarState
                .distinctUntilChangedBy { Pair(it.avatarState, it.avatarPosition) }
                .collect {
                    configureViewsForTheScreen()
                    soloContainer.showAvatar(it)
                    systemSoundManager.setAvatarStateAndPosition(it.avatarState, it.avatarPosition)
                }
        }

        lifecycleScope.launch {
            // requestFocus is posted to the FX thread, because the stage must be touched there.
            avatarViewModel.avatarState
                .getFocusObservable(widgetViewModel.widgetState)
                .collectLatest { shouldFocus ->
                    if (shouldFocus) {
                        Platform.runLater(stage::requestFocus)
                    }
                }
        }

        lifecycleScope.launch {
            // Duplicate pressed values are dropped, so handleKeyDown only sees transitions.
            statusViewModel.isMicPressed()
                .distinctUntilChanged()
                .collect {
                    soloContainer.handleKeyDown(it)
                }
        }

        // Keep the tray icon in sync with its state
        lifecycleScope.launch {
            statusViewModel.trayIconState.collect {
                trayIcon?.updateOnlineState(it.onlineState)
            }
        }

        // Observe Widget View state and show/hide corresponding views
        lifecycleScope.launch {
            widgetViewModel.widgetState
                .collect {
                    soloContainer.showWidgetState(it)
                    systemSoundManager.setWidgetState(it)
                }
        }

        // Observe Views while Timer is running and show it on the screen
        lifecycleScope.launch {
            timerViewModel.timerViewState.collect {
                soloContainer.timerState = it
                systemSoundManager.timerViewState = it
            }
        }

        // Observe Widget State and update the tray menu item
        lifecycleScope.launch {
            widgetViewModel.widgetState
                .map { it.isToolbarVisible }
                .distinctUntilChanged()
                .collect {
                    trayIcon?.isToolbarVisible = it
                }
        }

        // Observe Timer and show/hide it on the tray
        lifecycleScope.launch {
            timerViewModel.timerVisibility.collect {
                trayIcon?.isTimerVisible = it
            }
        }

        lifecycleScope.launch {
            statusViewModel.avatarEvent.collect {
                avatarViewModel.onAvatarEvent(it)
            }
        }

        // Whenever a modal is shown, the chat bot stops being always on top, and it becomes always
        // on top again when the modal goes away.
        lifecycleScope.launch {
            widgetViewModel.widgetState
                .map { it.isModalShown }
                .distinctUntilChanged()
                .collect {
                    setChatBotAlwaysOnTopUseCase(!it)
                }
        }

        lifecycleScope.launch {
            // When the FTUE is shown, the avatar is cleared to hidden first and then the FTUE
            // window opens; any other state closes it.
            ftueViewModel.ftueState
                .collect {
                    if (it.isShown) {
                        avatarViewModel.onAvatarEvent(BaseAvatarEvent.ClearToHidden)
                        showFtue()
                    } else {
                        hideFtue()
                    }
                }
        }

        lifecycleScope.launch {
            toolbarViewModel.toolbarState.collect {
                trayIcon?.appMenuItems = it
            }
        }

        // Passes on only new state/action pairs that carry a non-null action; collectLatest
        // cancels a previous playback call that is still suspended when the next action arrives.
        lifecycleScope.launch {
            avatarViewModel.avatarState
                .distinctUntilChangedBy { Pair(it.avatarState, it.avatarAction) }
                .filter { it.avatarAction != null }
                .collectLatest {
                    systemSoundManager.playAvatarAction(it.avatarAction)
                }
        }

        lifecycleScope.launch {
            recommendationViewModel.avatarEvents.collect {
                avatarViewModel.onAvatarEvent(it)
            }
        }

        statusViewModel.startObserving()
    }

    /**
     * Closes any open FTUE window first, so a repeated shown state replaces it instead of opening
     * a second one. Back and remind-later dismiss with true, and done-not-show-again dismisses
     * with false, each with its own tracking call.
     */
    private fun showFtue() {
        ftueStage?.close()
        val ftueContainer = FtueContainerPane().apply {
            setListener(object : FTUEListener {
                override fun pageChange(pageId: FtuePageId) {
                    clickEvents.trackFtuePageChange(pageId)
                }

                override fun backButtonClicked() {
                    ftueViewModel.dismissFtue(true)
                    clickEvents.trackFtueRemind(true)
                }

                override fun doneNotShowAgain(finished: Boolean) {
                    ftueViewModel.dismissFtue(false)
                    clickEvents.trackFtueCompleted(finished)
                }

                override fun doneRemindMeLater() {
                    ftueViewModel.dismissFtue(true)
                    clickEvents.trackFtueRemind(false)
                }

                override fun enableFtueClicked() {
                    avatarViewModel.onAvatarEvent(BaseAvatarEvent.ClearToHidden)
                    widgetViewModel.onToolbarEscapeClick()
                    widgetViewModel.onToolbarPopupMenuEscapeClick()
                }
            })
        }
        val ftueCssFile = javaClass.getResource("/styles/solo.css")?.toExternalForm()
        // The scene uses the unscaled design size; setFtuePosition scales the stage and the root
        // to match.
        val scene = Scene(ftueContainer, FTUE_WIDTH, FTUE_HEIGHT).apply {
            stylesheets.add(ftueCssFile)
            fill = Color.TRANSPARENT
        }
        val stage = Stage(StageStyle.TRANSPARENT).apply {
            isAlwaysOnTop = true
            title = "FTUE"
            this.scene = scene
            setFtuePosition(this)
            show()
        }
        // A second positioning pass runs after show, in a new MainScope coroutine, and then
        // requests focus for the window.
        MainScope().launch {
            setFtuePosition(stage)
            stage.requestFocus()
        }
        this.ftueStage = stage
        // After a one-second delay, a greeting is sent to the avatar as a cloud response.
        lifecycleScope.launch {
            delay(1000)
            avatarViewModel.onAvatarEvent(
                BaseAvatarEvent.CloudResponseReceived("Hi! I\u2019m Nova, your AI Classroom Assistant.")
            )
        }
    }

    /**
     * Example for a visual height of 768 (factor 0.8): 288 by 489.6, with x = maxX - 300.8 and y =
     * maxY - 502.4, i.e. a 16-unit scaled margin from the bottom-right corner. The pivot is the
     * top-left corner, because the stage is already placed by that corner.
     */
    private fun setFtuePosition(ftueStage: Stage) {
        val primaryScreenBounds: Rectangle2D = currentScreenState.currentScreenVisualBounds
        val scaleFactor = calculateFtueScaleFactor(primaryScreenBounds.height)
        ftueStage.width = FTUE_WIDTH * scaleFactor
        ftueStage.height = FTUE_HEIGHT * scaleFactor
        ftueStage.x = primaryScreenBounds.maxX - (FTUE_WIDTH + FTUE_MARGIN) * scaleFactor
        ftueStage.y = primaryScreenBounds.maxY - (FTUE_HEIGHT + FTUE_MARGIN) * scaleFactor

        if (ftueTransform != null) {
            ftueStage.scene.root.transforms -= ftueTransform
        }
        ftueTransform = Transform.scale(scaleFactor, scaleFactor, 0.0, 0.0)
        ftueStage.scene.root.transforms += ftueTransform
    }

    private fun hideFtue() {
        ftueStage?.close()
        ftueStage = null
    }

    /**
     * Passes true to enableDisable when the FTUE window's |y| exceeds the avatar height minus 20.
     * Example: y 250 and avatar height 300 give 250 > 280, which is false.
     */
    private fun checkFtueCollision(avatarHeight: Double) {
        ftueStage?.let { stg ->
            val primaryScreenBounds = currentScreenState.currentScreenVisualBounds
            logger.debug { "Checking FTUE collision" }
            logger.debug { "Screen bounds: $primaryScreenBounds" }
            logger.debug { "Avatar height: $avatarHeight" }
            logger.debug { "FTUE stage y: ${stg.y}" }
            (stg.scene.root as? FtueContainerPane)?.enableDisable(abs(stg.y) > avatarHeight - FTUE_COLLISION_BUFFER)
        }
    }

    /**
     * Writes a global value read by every DisambiguationList; the count rises with the visual
     * height, e.g. 768 falls under 790 and gives 7, and anything from 870 up gives 8.
     */
    internal fun configureViewsForTheScreen() {
        val primaryScreenBounds: Rectangle2D = currentScreenState.currentScreenVisualBounds
        when {
            primaryScreenBounds.height < 600 -> {
                DisambiguationList.MAX_ITEM_COUNT = 4
            }
            primaryScreenBounds.height < 690 -> {
                DisambiguationList.MAX_ITEM_COUNT = 5
            }
            primaryScreenBounds.height < 790 -> {
                DisambiguationList.MAX_ITEM_COUNT = 6
            }
            primaryScreenBounds.height < 870 -> {
                DisambiguationList.MAX_ITEM_COUNT = 7
            }
            else -> {
                DisambiguationList.MAX_ITEM_COUNT = 8
            }
        }
    }

    /**
     * The comparisons are strict, so a height of exactly 900 gets 0.9 and exactly 600 gets 0.4.
     */
    private fun calculateFtueScaleFactor(height: Double): Double = when {
        height > 900 -> 1.0
        height > 800 -> 0.9
        height > 700 -> 0.8
        height > 600 -> 0.6
        else -> 0.4
    }

    /**
     * super.stop runs first, then four view models are cleared.
     */
    override fun stop() {
        super.stop()
        avatarViewModel.onClearViewModel()
        statusViewModel.onClearViewModel()
        timerViewModel.onClearViewModel()
        widgetViewModel.onClearViewModel()
    }

    /**
     * Delegates to setCoordinatesImmediately with the bounds it is given.
     */
    internal fun setCoordinates(stage: Stage, bounds: Rectangle2D) {
        setCoordinatesImmediately(stage, bounds)
    }

    private fun setCoordinatesImmediately(stage: Stage, bounds: Rectangle2D) {
        // Pins the window top-right: x is the right edge minus the current width, clamped to minX,
        // so a window wider than the screen starts at its left edge; y is the top of the bounds.
        stage.x = (bounds.maxX - stage.width).coerceAtLeast(bounds.minX)
        stage.y = bounds.minY
    }

    companion object {
        private const val IS_DEBUG = false
        /**
         * FTUE design size, margin from the screen corner and collision buffer, all in unscaled
         * units; the scale factor is applied wherever they are used.
         */
        private const val FTUE_WIDTH = 360.0
        private const val FTUE_HEIGHT = 612.0
        private const val FTUE_MARGIN = 16.0
        private const val FTUE_COLLISION_BUFFER = 20.0
    }
}
