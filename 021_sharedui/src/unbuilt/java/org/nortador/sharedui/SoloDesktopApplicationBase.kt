/*
 * Base class for a JavaFX desktop overlay app. start builds a transparent, always-on-top window
 * around a SoloContainer, places it at the top-right of the screen, adds a tray icon and quit and
 * region dialogs, and then ties collectors on lifecycleScope to each view model's flows. The
 * container's size callback feeds resizeStage. resizeStage picks a scale from the visual screen
 * bounds, puts a scale Transform on the scene root, moves the window back to the right edge, and
 * minimizes it when the content is empty and chat is hidden. The FTUE runs in a second stage at
 * the bottom-right with its own scale, and resizeStage checks it for overlap. Subclasses supply
 * every view model, use case and helper as abstract members, and start reads them right away.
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

import kotlin.math.absoluteValue
import kotlin.math.min
import kotlin.system.exitProcess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

import org.nortador.common.crashreporter.CrashReporter
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.alertdialog.AlertDialog
import org.nortador.sharedui.annotations.AnnotationsOverlayScreen
import org.nortador.sharedui.annotations.toColor
import org.nortador.sharedui.annotations.toDrawingTool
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
import org.nortador.sharedui.viewmodels.AnnotationsUIEvent
import org.nortador.sharedui.viewmodels.AnnotationsViewModel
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
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.Operation
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.SetChatBotAlwaysOnTopUseCase

/**
 * Implements solo desktop app common logic
 */
abstract class SoloDesktopApplicationBase() : JavaFxBaseApp(), ChangeRegionUseCase.Delegate {
    companion object {
        private const val IS_DEBUG = false
    }

    /**
     * Stays null until the block start posts with Platform.runLater runs and creates the icon.
     */
    internal var trayIcon: TrayIcon? = null

    /**
     * Assigned in start before any coroutine or collector that touches it is launched. Reading it
     * before start throws UninitializedPropertyAccessException.
     */
    internal lateinit var soloContainer: SoloContainer

    /**
     * Holds the scale resizeStage last attached to the scene root. It is kept so that resizeStage
     * can remove it before adding a new one; without that, the scales would stack on each resize.
     */
    private var overlayTransform: Transform? = null
    /**
     * Holds the currently open FTUE window, or null. showFtue replaces it, and hideFtue closes it
     * and clears it.
     */
    internal var ftueStage: Stage? = null
    /**
     * Holds the scale setFtuePosition last attached to an FTUE root, kept so that it can be
     * removed before a new one is added.
     */
    private var ftueTransform: Transform? = null
    /**
     * Set by a tray click and cleared by a coroutine 500 ms later, while the Windows focus
     * listener reads it. While it is true, focus gained from that click does not toggle the
     * toolbar a second time and undo the click.
     */
    private val isFocusAcquiredFromTrayIcon: AtomicBoolean = AtomicBoolean(false)

    internal val systemSoundManager: SystemSoundManager = SystemSoundManager(lifecycleScope)

    /**
     * Everything from here down is supplied by the subclass. start uses these members directly, so
     * they must be usable before start is called.
     */
    abstract val statusViewModel: StatusViewModel
    abstract val avatarViewModel: AvatarViewModel
    abstract val timerViewModel: TimerViewModel
    abstract val widgetViewModel: WidgetViewModel
    abstract val toolbarViewModel: ToolbarViewModel
    abstract val ftueViewModel: FTUEViewModel
    abstract val recommendationViewModel: RecommendationViewModel
    abstract val stickyNotificationViewModel: StickyNotificationViewModel
    abstract val annotationsViewModel: AnnotationsViewModel
    abstract val loginFunction: () -> Unit
    abstract val installBrowserExtension: () -> Unit
    abstract val openAccessibilitySettings: () -> Unit
    abstract val reRequestMicrophonePermissions: () -> Unit
    abstract val openHelpFunction: () -> Unit
    abstract val quitAppRequestUseCase: QuitAppRequestUseCase
    abstract val quitOrRestartBroadcastUseCase: QuitOrRestartBroadcastUseCase
    abstract val changeRegionUseCase: ChangeRegionUseCase
    abstract val hideAppNotificationUseCase: HideAppNotificationUseCase
    abstract val requestAttentionNotificationUseCase: RequestAttentionNotificationUseCase
    abstract val currentScreenState: CurrentScreenState
    abstract val getApplicationName: GetApplicationName
    abstract val initializeChatBotUseCase: InitializeChatBotUseCase
    abstract val setChatBotAlwaysOnTopUseCase: SetChatBotAlwaysOnTopUseCase
    abstract val batteryLevelUseCase: ObserveRcuBatteryLevelUseCase
    abstract val localizationContextFlow: StateFlow<LocalizationContext>
    abstract val clickEvents: ClickEvents
    abstract val recommendationEvents: RecommendationEvents
    abstract val uiHelper: UIHelper
    abstract val observeChatVisibility: ObserveChatVisibility
    abstract val viewModelScope: CoroutineScope
    /**
     * Lazy, so the overlay is built only on its first real use. hideAnnotations and
     * handleAnnotationsUIEvents check isInitialized() so that hiding it or forwarding an event
     * never creates it.
     */
    abstract val annotationsOverlayScreen: Lazy<AnnotationsOverlayScreen>
    /**
     * Only showAnnotations checks this flag; hiding and event forwarding depend on whether the
     * overlay already exists.
     */
    abstract val isAnnotationsEnabled: Boolean


    private var classNotesText = ""
    private var isClassNotesEnabled = false

    abstract val observeUserTranscriptionUseCase: ObserveUserTranscriptionUseCase

    /**
     * Sets up and shows the main window, then starts observing the view models. The order matters.
     * initStyle must come before stage.show(), because JavaFX refuses style changes on a shown
     * stage. soloContainer must exist before the scene, the coroutines and the collectors that use
     * it. Several steps are posted with Platform.runLater; when start runs on the FX thread, they
     * run in posting order after start returns and the stage is shown.
     */
    fun start(stage: Stage) {
        // Add application name to title bar
        stage.title = getApplicationName()

        // Listen to when stage acquires focus.
        registerForStageFocusChanges(stage)

        logger.info { "Starting stage ..." }
        // Start by setting up the window shell
        stage.initStyle(StageStyle.TRANSPARENT)

        // Set here and again just before show.
        stage.isAlwaysOnTop = true

        // Installed before the window is shown, so that every close request goes through the
        // confirmation dialog.
        listenForAppBeingClosedFromTrayIcon(stage)

        // Posted to the FX queue, so uiHelper.setWindowFlags runs after start has called
        // stage.show().
        setWindowsFlags()

        // Full screen bounds. They set the initial scene size and x position, while the scale
        // factor comes from the visual bounds.
        val screenBounds = currentScreenState.getCurrentScreenBounds()

        // The root scene that we should display
        soloContainer = SoloContainer(localizationContextFlow, viewModelScope) { width, height ->
            resizeStage(stage, width, height)
        }

        // Launched only after soloContainer is assigned, because runStartStage runs against this
        // instance.
        lifecycleScope.launch { runStartStage(stage) }
        soloContainer.widgetListener = StartWidgetListener(this)

        // The stage is positioned at the right of the screen,
        //  and will update when the container sizes itself
        val scene = Scene(soloContainer, screenBounds.width, screenBounds.height)
        val currentScreenVisualBounds = currentScreenState.getCurrentScreenVisualBounds()
        // For example, visual bounds of 1280 x 720 give a width tier of 0.8 and an FTUE height
        // tier of 0.8, so the scale is 0.8.
        val overlayScale = calculateOverlayScaleFactor(currentScreenVisualBounds)
        scene.stylesheets.add(javaClass.getResource("/styles/solo.css")?.toExternalForm())
        // Right-aligns the scaled scene, but never left of the screen's minX. For example, with
        // maxX 1920, a scene width of 1920 and a scale of 0.8, x = 1920 - 1536 = 384.
        stage.x = (screenBounds.maxX - scene.width * overlayScale).coerceAtLeast(minimumValue = screenBounds.minX)
        stage.y = 0.0
        // Deferred until after show. It sizes the stage from the container, caps the width at the
        // screen width, and then right-aligns the stage again, because the width has changed.
        Platform.runLater {
            stage.height = soloContainer.getHeight() * overlayScale
            stage.width = (soloContainer.getWidth() * overlayScale).coerceAtMost(maximumValue = screenBounds.width)
            setCoordinates(stage, screenBounds)
        }
        scene.fill = Color.TRANSPARENT
        stage.scene = scene
        stage.isAlwaysOnTop = true
        stage.show()
        // Posted after the previous block, so it runs after it. resizeStage also puts the scale
        // transform on the root; until this runs, the root is drawn unscaled.
        Platform.runLater {
            val width = soloContainer.getCalculatedWidth()
            val height = soloContainer.getCalculatedHeight()
            resizeStage(stage, width, height)
        }

        // Initialize TrayIcon on JavaFX thread
        Platform.runLater {
            // Created on the FX thread and seeded with the current tray state, so that the icon is
            // correct before the state flow emits again.
            trayIcon = TrayIcon(::onTrayIconClicked).also {
                it.setState(statusViewModel.trayIconState.value)
            }
        }

        // Quit requests from other parts of the app use the same confirmation dialog as the
        // window's close button.
        quitAppRequestUseCase.quitRequestHandler = { handleCloseRequest() }
        // Registers this instance so that ChangeRegionUseCase can call showChangeRegionFlow.
        changeRegionUseCase.setDelegate(this)
        // Called after the scene is shown and soloContainer is set, because the collectors drive
        // both.
        initViewModels(stage)
        logger.info { "Stage started" }

        // Lastly, initialize the chat bot
        Platform.runLater { initializeChatBotUseCase.invoke() }
    }

    /**
     * Intercepts close requests on the stage and asks for a confirmation instead
     */
    private fun listenForAppBeingClosedFromTrayIcon(stage: Stage) {
        // Acts only on close requests that are not yet consumed. Consuming the event keeps JavaFX
        // from closing the window, so within this class the app ends only through the dialog's
        // quit action.
        stage.onCloseRequest = EventHandler { event ->
            if (event.eventType == WindowEvent.WINDOW_CLOSE_REQUEST && !event.isConsumed) {
                event.consume()
                handleCloseRequest()
            }
        }
    }

    /**
     * Handles an exit request by asking the user for a confirmation
     */
    private fun handleCloseRequest() {
        // Runs on the FX thread. The first two callbacks only hide the dialog. The quit callback
        // broadcasts Operation.Quit, hides the dialog, and ends the process with status 0;
        // exitProcess never returns.
        Platform.runLater {
            val dialog = AlertDialog(
                Strings.NORTADOR_ORIGIN,
                Strings.EXIT_CONFIRMATION_MESSAGE,
                Strings.EXIT_CONFIRMATION_BUTTON_CANCEL,
                Strings.EXIT_CONFIRMATION_BUTTON_QUIT,
                { it.hideDialog() },
                { it.hideDialog() },
                {
                    quitOrRestartBroadcastUseCase.notifyOperation(Operation.Quit)
                    it.hideDialog()
                    exitProcess(0)
                }
            )

            // The chat bot leaves always-on-top mode around the dialog and goes back after
            // showDialog returns or fails. showDialog is retried up to 10 times, starting with a
            // 100 ms delay, and only for IllegalStateException. If every try fails, the exception
            // is reported and the app keeps running.
            setChatBotAlwaysOnTopUseCase(on = false)
            try {
                runUiRetrying(
                    times = 10,
                    initialDelay = 100,
                    condition = { it is IllegalStateException }
                ) {
                    dialog.showDialog()
                }
            } catch (e: IllegalStateException) {
                CrashReporter.instance.captureException(SilentlyIgnoredUiException("Unable to display Quit dialog", e))
            }
            setChatBotAlwaysOnTopUseCase(on = true)
        }
    }

    /**
     * Runs on the FX thread. regionConfirmed is read right after the selection dialog's showDialog
     * returns. A region is therefore picked up only if the confirm callback has already run by
     * then; otherwise nothing more happens.
     */
    override fun showChangeRegionFlow(current: Region) {
        Platform.runLater {
            setChatBotAlwaysOnTopUseCase(on = false)

            var regionConfirmed: Region? = null
            RegionSelectionDialog(
                currentRegion = current,
                onCloseButtonClicked = { it.hideDialog() },
                onConfirmButtonClicked = { dialog, region ->
                    dialog.hideDialog()
                    regionConfirmed = region
                }
            ).showDialog()

            regionConfirmed?.let { confirmedRegion ->
                if (confirmedRegion !== current) {
                    RegionConfirmationDialog(
                        region = confirmedRegion,
                        onPrimaryButtonClicked = { dialog, _ ->
                            dialog.hideDialog()
                            lifecycleScope.launch { applyRegionChange(confirmedRegion) }
                        },
                        onDismissButtonClicked = { it.hideDialog() },
                        onCloseButtonClicked = { it.hideDialog() }
                    ).showDialog()
                }
            }

            setChatBotAlwaysOnTopUseCase(on = true)
        }
    }

    /**
     * On Windows, toggles the toolbar when the stage gains focus, unless the focus
     * was acquired by clicking the tray icon. Other OSes get no listener.
     */
    private fun registerForStageFocusChanges(stage: Stage) {
        // The InvalidationListener fires on every focus change. Checking the value keeps focus
        // loss from doing anything, and the tray flag keeps focus gained from a tray click from
        // doing anything.
        when (targetOs) {
            SystemOs.WINDOWS -> stage.focusedProperty().addListener(InvalidationListener {
                if (stage.focusedProperty().value && !isFocusAcquiredFromTrayIcon.get()) {
                    onFocusChanged()
                }
            })
            else -> logger.debug { "Stage focus change listener not defined for $targetOs" }
        }
    }

    private fun setWindowsFlags() {
        Platform.runLater { uiHelper.setWindowFlags() }
    }

    private fun onFocusAcquiredFromTrayIcon() {
        isFocusAcquiredFromTrayIcon.set(true)
        // Clears the flag after 500 ms. A focus gain inside that window counts as caused by the
        // tray click.
        lifecycleScope.launch {
            delay(timeMillis = 500L)
            isFocusAcquiredFromTrayIcon.set(false)
        }
    }

    /**
     * The flag is raised first, so that the focus event from this click cannot toggle the toolbar
     * back.
     */
    internal fun onTrayIconClicked() {
        onFocusAcquiredFromTrayIcon()
        // toggles between widget visible and hidden
        widgetViewModel.toggleToolbarVisibility()
        avatarViewModel.onAvatarEvent(SoloAvatarEvent.TrayIconClicked)
        clickEvents.track("TRAY_ICON")
    }

    private fun onFocusChanged() {
        // toggles between widget visible and hidden
        widgetViewModel.toggleToolbarVisibility()
    }

    /**
     * Resize and reposition the stage when the explicit size of the Container changes
     * Preserve the right/top corner as the location reference
     */
    internal fun resizeStage(stage: Stage, w: Double, h: Double) {
        // Rounds the requested size to whole pixels with at least 1, scales it, and caps the width
        // at the screen width. For example, w = 300.4 and h = 500.6 become 300 and 501. On a 1366
        // x 768 screen, the width tier is 0.9 and the height tier is 0.8, so the scale is 0.8 and
        // the stage becomes 240 x 400.8.
        val currentScreenBounds = currentScreenState.getCurrentScreenVisualBounds()
        val scaleFactor = calculateOverlayScaleFactor(currentScreenBounds)
        stage.width = ((w + 0.5).toInt().coerceAtLeast(minimumValue = 1).toDouble() * scaleFactor)
            .coerceAtMost(maximumValue = currentScreenBounds.width)

        stage.height = (h + 0.5).toInt().coerceAtLeast(minimumValue = 1).toDouble() * scaleFactor
        val scene = stage.scene
        if (scene != null) {
            val root = scene.root
            if (root != null) {
                val view = root
                if (overlayTransform != null) {
                    view.transforms.remove(overlayTransform)
                }
                // The scale pivots on the root's point (stage.width, 0). Removing the previous
                // transform first keeps exactly one overlay scale on the root.
                overlayTransform = Transform.scale(scaleFactor, scaleFactor, stage.width, 0.0)
                view.transforms.add(overlayTransform)
            }
        }
        // Moves the stage back to the top-right of the visual bounds after every size change.
        setCoordinatesImmediately(stage, currentScreenBounds)

        // Check to see if there if the ftue will push it off screen
        checkFtueCollision(stage.height)

        // An empty container minimizes the window unless the chat is visible
        if ((w <= 0 || h <= 0) && !observeChatVisibility.chatIsVisible.value) {
            lifecycleScope.launch {
                hideAppNotificationUseCase()
            }
            uiHelper.deactivateWindow()

            uiHelper.unHide()
            uiHelper.minimize()
        } else {
            uiHelper.restore()
        }
    }

    /**
     * Calculate the value we should scale down the solo app with, based on the screen size
     */
    private fun calculateOverlayScaleFactor(currentScreenBounds: Rectangle2D): Double {
        // The result is the smaller of a height tier and a width tier. Width tiers use >= and
        // height tiers use >. For example, 1024 x 600 gives a width tier of 0.65 and a height tier
        // of 0.4, since 600 is not above 600, so the result is 0.4.
        val scaleFactorForFtue = calculateFtueScaleFactor(currentScreenBounds.height)

        val scaleFactorForExtendedScreen = when {
            currentScreenBounds.width >= 1500.0 -> 1.0

            currentScreenBounds.width >= 1350.0 -> 0.9

            currentScreenBounds.width >= 1200.0 -> 0.8

            currentScreenBounds.width >= 1050.0 -> 0.7

            currentScreenBounds.width >= 1000.0 -> 0.65

            else -> 0.5
        }

        return min(a = scaleFactorForFtue, b = scaleFactorForExtendedScreen)
    }

    /**
     * Each flow gets its own coroutine on lifecycleScope, so a collector that suspends does not
     * hold up the others. The collectLatest chains cancel a handler that is still running when a
     * newer value arrives.
     */
    private fun initViewModels(stage: Stage) {
        lifecycleScope.launch {
            // Passes on a new value only when baseAvatarStateData changes, not on every avatar
            // state emission.
            avatarViewModel.avatarState
                .distinctUntilChangedBy { it.baseAvatarStateData }
                .collect(AvatarStateCollector(app = this@SoloDesktopApplicationBase))
        }
        lifecycleScope.launch {
            stickyNotificationViewModel.viewState.collect(StickyNotificationCollector(app = this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            // Combines the avatar and widget state. A new combined value cancels the focus handler
            // if it is still running.
            getFocusObservable(avatarViewModel.avatarState, widgetViewModel.widgetState)
                .collectLatest(focusChangeHandler(stage = stage, app = this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            statusViewModel.isMicPressed().distinctUntilChanged().collect(StatusMicCollector(app = this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            statusViewModel.trayIconState.collect(TrayIconStateCollector(app = this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            widgetViewModel.widgetState.collect(WidgetStateCollector(app = this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            timerViewModel.timerViewState.collect(TimerViewStateCollector(app = this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            // Each widget state is mapped with the WidgetStateMapping constructor.
            // distinctUntilChanged then compares mapped values by equality, so only changes to the
            // mapped part reach the collector.
            widgetViewModel.widgetState
                .map(transform = ::WidgetStateMapping)
                .distinctUntilChanged()
                .collect(WidgetMappedCollector(app = this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            timerViewModel.timerVisibility.collect(TimerVisibilityCollector(app = this@SoloDesktopApplicationBase))
        }
        lifecycleScope.launch {
            statusViewModel.avatarEvent.collect(StatusAvatarEventCollector(app = this@SoloDesktopApplicationBase))
        }
        lifecycleScope.launch {
            // Same pattern as above, using WidgetStateMappingAlt.
            widgetViewModel.widgetState
                .map(transform = ::WidgetStateMappingAlt)
                .distinctUntilChanged()
                .collect(WidgetMappedAltCollector(app = this@SoloDesktopApplicationBase))
        }

        // Add ftueViewModel observation
        lifecycleScope.launch {
            ftueViewModel.ftueState.collect(FtueStateCollector(app = this@SoloDesktopApplicationBase))
        }

        // Add observation for annotations
        lifecycleScope.launch {
            annotationsViewModel.annotationsState.collect(AnnotationsStateCollector(app = this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            handleAnnotationsUIEvents()
        }

        lifecycleScope.launch {
            toolbarViewModel.toolbarState.collect(ToolbarStateCollector(app = this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            // Reacts only when the nested avatarState changes and AvatarStateFilter accepts it. A
            // newer accepted state cancels a handler that is still running.
            avatarViewModel.avatarState
                .distinctUntilChangedBy { it.baseAvatarStateData.avatarState }
                .filter(predicate = AvatarStateFilter)
                .collectLatest(avatarFilterHandler(app = this@SoloDesktopApplicationBase))
        }
        lifecycleScope.launch {
            recommendationViewModel.avatarEvents.collect(
                RecommendationAvatarEventsCollector(app = this@SoloDesktopApplicationBase)
            )
        }

        // Called after the collectors above have been launched.
        statusViewModel.startObserving()

        lifecycleScope.launch {
            observeUserTranscriptionUseCase.isInTranscriptionMode().collect(TranscriptionModeCollector(app = this@SoloDesktopApplicationBase))
        }
        lifecycleScope.launch {
            observeUserTranscriptionUseCase.getFinalUnprocessedTranscription().collect(
                FinalTranscriptionCollector(app = this@SoloDesktopApplicationBase)
            )
        }
    }

    /**
     * After 10 s, clears the class notes text. The panel stays enabled only if transcription mode
     * is still on at that moment. Each call starts its own timer, and none is cancelled here.
     */
    internal fun automaticallyDismissClassnotesTranscription() {
        lifecycleScope.launch {
            delay(timeMillis = 10000L)
            val isInTranscriptionMode = observeUserTranscriptionUseCase.isInTranscriptionMode().value
            soloContainer.setClassNotesState(isEnabled = isInTranscriptionMode, text = "")
        }
    }

    /**
     * Suspends for as long as triggerEvent keeps emitting. Events that arrive before the overlay
     * exists are dropped and do not create it.
     */
    private suspend fun handleAnnotationsUIEvents() {
        annotationsViewModel.triggerEvent.collect {
            if (!annotationsOverlayScreen.isInitialized()) {
                return@collect
            }
            when (it) {
                AnnotationsUIEvent.Undo -> {
                    annotationsOverlayScreen.value.undo()
                }

                AnnotationsUIEvent.Redo -> {
                    annotationsOverlayScreen.value.redo()
                }

                AnnotationsUIEvent.Clear -> {
                    annotationsOverlayScreen.value.clear()
                }

                is AnnotationsUIEvent.ChangeColor -> {
                    annotationsOverlayScreen.value.paintColor = it.color.toColor()
                }

                is AnnotationsUIEvent.ChangeTool -> {
                    annotationsOverlayScreen.value.drawingTool = it.tool.toDrawingTool()
                }
            }
        }
    }

    // Annotations Code
    internal fun showAnnotations() {
        if (isAnnotationsEnabled) {
            // Reading value builds the overlay on first use. The listener is set again on every
            // show.
            annotationsOverlayScreen.value.run {
                listener = annotationsViewModel
                show()
            }
        }
    }

    /**
     * If the overlay screen is initialized, hide it.
     * NOTE: usage of `annotationsOverlayScreen.isInitialized()` check is on purpose: the screen is not created
     * here, it is only hidden if it was created before.
     */
    internal fun hideAnnotations() {
        if (annotationsOverlayScreen.isInitialized()) {
            annotationsOverlayScreen.value.hide()
        }
    }


    internal fun showFtue() {
        // Closes any FTUE window already open, so that ftueStage refers only to the newest one.
        ftueStage?.close()

        val ftuePane = FtueContainerPane()
        ftuePane.listener = object : FTUEListener {
            override fun pageChange(pageId: FtuePageId) {
                clickEvents.trackFtuePageChange(pageId)
            }

            // The back button and "remind me later" both dismiss with remindMeLater = true, but
            // they are tracked differently: back as true, doneRemindMeLater as false.
            override fun backButtonClicked() {
                ftueViewModel.dismissFtue(remindMeLater = true)
                clickEvents.trackFtueRemind(remindMeLater = true)
            }

            override fun doneNotShowAgain(finished: Boolean) {
                ftueViewModel.dismissFtue(remindMeLater = false)
                clickEvents.trackFtueCompleted(finished)
            }

            override fun doneRemindMeLater() {
                ftueViewModel.dismissFtue(remindMeLater = true)
                clickEvents.trackFtueRemind(remindMeLater = false)
            }

            // Clears the avatar to hidden and sends escape to both the toolbar and its popup menu.
            override fun enableFtueClicked() {
                avatarViewModel.onAvatarEvent(BaseAvatarEvent.ClearToHidden)
                widgetViewModel.onToolbarEscapeClick()
                widgetViewModel.onToolbarPopupMenuEscapeClick()
            }
        }


        val ftueCssFile = javaClass.getResource("/styles/solo.css")?.toExternalForm()

        // Unscaled size is 360 x 612. setFtuePosition scales both the stage and the root to match
        // the screen.
        val ftueScene = Scene(ftuePane, 360.0, 612.0).apply {
            stylesheets.add(ftueCssFile)
            fill = Color.TRANSPARENT
        }

        val ftueStage = Stage(StageStyle.TRANSPARENT).apply {
            isAlwaysOnTop = true
            title = "FTUE"
            scene = ftueScene
        }

        setFtuePosition(ftueStage)

        ftueStage.show()
        // Monitored in a new MainScope instead of lifecycleScope.
        MainScope().launch { runFtueMonitor(stage = ftueStage, app = this@SoloDesktopApplicationBase) }
        this.ftueStage = ftueStage
        // Sends the greeting to the avatar one second after the FTUE opens.
        lifecycleScope.launch {
            delay(timeMillis = 1000L)
            avatarViewModel.onAvatarEvent(avatarEvent = BaseAvatarEvent.CloudResponseReceived(Strings.FTUE_HI_NORTADOR))
        }
    }

    /**
     * Leaves a scaled 16 px gap from the right and bottom edges of the visual bounds: 376 - 360
     * and 628 - 612. For example, a height of 768 gives a scale of 0.8, a size of 288 x 489.6, x =
     * maxX - 300.8 and y = maxY - 502.4. The root scale pivots at (0, 0).
     */
    internal fun setFtuePosition(ftueStage: Stage) {
        val primaryScreenBounds = currentScreenState.getCurrentScreenVisualBounds()
        val scaleFactor = calculateFtueScaleFactor(height = primaryScreenBounds.height)
        ftueStage.width = 360.0 * scaleFactor
        ftueStage.height = 612.0 * scaleFactor
        ftueStage.x = primaryScreenBounds.maxX - 376.0 * scaleFactor
        ftueStage.y = primaryScreenBounds.maxY - 628.0 * scaleFactor

        // Unset the existing transform
        ftueTransform?.run { ftueStage.scene.root.transforms.remove(this) }

        ftueTransform = Transform.scale(scaleFactor, scaleFactor, 0.0, 0.0)
        ftueStage.scene.root.transforms.add(ftueTransform)
    }

    /**
     * After this, checkFtueCollision does nothing and showFtue has no previous window to close.
     */
    internal fun hideFtue() {
        ftueStage?.close()
        ftueStage = null
    }


    /**
     * Called by resizeStage with the scaled height of the main window. It passes true to
     * enableDisable when |ftue y| > avatarHeight - 20. For example, y = 300 with a height of 400.8
     * gives 300 > 380.8, which is false. It does nothing while no FTUE window is open.
     */
    private fun checkFtueCollision(avatarHeight: Double) {
        ftueStage?.let { stg ->
            val primaryScreenBounds = currentScreenState.getCurrentScreenVisualBounds()

            // Check to see if the ftue will be positioned too close to the top of the screen
            logger.debug  {"checkFtueCollision"}
            logger.debug  {"screenBounds: $primaryScreenBounds"}
            logger.debug  {"avatarHeight: $avatarHeight"}
            logger.debug  {"stg.y: ${stg.y}"}
            (stg.scene.root as? FtueContainerPane)?.enableDisable((stg.y).absoluteValue > avatarHeight - 20)
        }

    }

    /**
     * Adjust the view based on the display size.
     */
    internal fun configureViewsForTheScreen() {
        // Sets DisambiguationList.MAX_ITEM_COUNT on the type itself from the visual height: below
        // 600 gives 4, below 690 gives 5, below 790 gives 6, below 870 gives 7, otherwise 8. For
        // example, 768 gives 6.
        val primaryScreenBounds = currentScreenState.getCurrentScreenVisualBounds()
        val screenHeight = primaryScreenBounds.height

        when {
            screenHeight < 600.0 -> {
                DisambiguationList.MAX_ITEM_COUNT = 4
            }

            screenHeight < 690.0 -> {
                DisambiguationList.MAX_ITEM_COUNT = 5
            }

            screenHeight < 790.0 -> {
                DisambiguationList.MAX_ITEM_COUNT = 6
            }

            screenHeight < 870.0 -> {
                DisambiguationList.MAX_ITEM_COUNT = 7
            }
            else -> {
                DisambiguationList.MAX_ITEM_COUNT = 8
            }
        }

    }

    /**
     * The thresholds are exclusive: a height of exactly 900 gives 0.9, and 600 or less gives 0.4.
     */
    private fun calculateFtueScaleFactor(height: Double): Double {
        return when {
            height > 900.0 -> 1.0
            height > 800.0 -> 0.9
            height > 700.0 -> 0.8
            height > 600.0 -> 0.6
            else -> 0.4
        }
    }

    /**
     * Clears only the avatar, status, timer and widget view models.
     */
    fun stop() {
        avatarViewModel.onClearViewModel()
        statusViewModel.onClearViewModel()
        timerViewModel.onClearViewModel()
        widgetViewModel.onClearViewModel()
    }

    internal fun setCoordinates(stage: Stage, bounds: Rectangle2D) {
        setCoordinatesImmediately(stage, bounds)
    }

    /**
     * Right-aligns the stage to maxX, but never left of minX, and pins it to the top of the
     * bounds. For example, maxX 1366 and a width of 240 give x = 1126.
     */
    private fun setCoordinatesImmediately(stage: Stage, bounds: Rectangle2D) {
        stage.x = (bounds.maxX - stage.width).coerceAtLeast(minimumValue = bounds.minX)
        stage.y = bounds.minY
    }
}
