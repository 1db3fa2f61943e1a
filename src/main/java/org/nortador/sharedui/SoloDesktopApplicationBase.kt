/*
 * Builds and runs a desktop overlay on JavaFX: a transparent, always-on-top container stage that
 * holds a SoloContainer, plus stages for the first-run tutorial (FTUE) and dice results, overlays
 * for annotations and spotlight, a tray icon and the quit and region dialogs. start must run
 * first, because it creates containerStage and soloContainer, which most other members read. At
 * its end, initViewModels launches one coroutine per view-model flow in lifecycleScope, and each
 * flow is handed to a collector object that calls back into the internal members here. Class-notes
 * text, the tray-click focus flag and the current scale transforms are shared state kept by this
 * class.
 */
package org.nortador.sharedui

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import javafx.application.Platform
import javafx.beans.InvalidationListener
import javafx.scene.Scene
import javafx.scene.paint.Color
import javafx.scene.transform.Transform
import javafx.stage.Modality
import javafx.stage.Stage
import javafx.stage.StageStyle
import javafx.stage.WindowEvent
import kotlin.Lazy
import kotlin.math.abs
import kotlin.random.Random
import kotlin.system.exitProcess
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.launch
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.alertdialog.AlertDialog
import org.nortador.sharedui.annotations.AnnotationsOverlayScreen
import org.nortador.sharedui.annotations.toDrawingTool
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.dice.DiceSceneProvider
import org.nortador.sharedui.dice.domain.DiceResult
import org.nortador.sharedui.fxviews.SoloContainer
import org.nortador.sharedui.fxviews.avatar.DisambiguationList
import org.nortador.sharedui.fxviews.ftue.FTUEListener
import org.nortador.sharedui.fxviews.ftue.FtueContainerPane
import org.nortador.sharedui.fxviews.ftue.FtuePageId
import org.nortador.sharedui.fxviews.tray.TrayIcon
import org.nortador.sharedui.fxviews.utils.getFocusObservable
import org.nortador.sharedui.fxviews.utils.setCoordinates
import org.nortador.sharedui.fxviews.utils.setCoordinatesImmediately
import org.nortador.sharedui.fxviews.utils.SystemSoundManager
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.regionselection.RegionConfirmationDialog
import org.nortador.sharedui.regionselection.RegionSelectionDialog
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.search.SpotlightOverlayScreen
import org.nortador.sharedui.utils.calculateFtueScaleFactor
import org.nortador.sharedui.utils.calculateOverlayScaleFactor
import org.nortador.sharedui.utils.ClickEvents
import org.nortador.sharedui.utils.getTargetOs
import org.nortador.sharedui.utils.JavaFxBaseApp
import org.nortador.sharedui.utils.RecommendationEvents
import org.nortador.sharedui.utils.runUiRetrying
import org.nortador.sharedui.utils.SilentlyIgnoredUiException
import org.nortador.sharedui.utils.SystemOs
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.AnnotationsUIEvent
import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.AvatarViewModel
import org.nortador.sharedui.viewmodels.DiceViewModel
import org.nortador.sharedui.viewmodels.ExtendedTimersViewModel
import org.nortador.sharedui.viewmodels.FTUEViewModel
import org.nortador.sharedui.viewmodels.RecommendationViewModel
import org.nortador.sharedui.viewmodels.SpotlightUIEvent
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
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.Operation
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.timers.domain.ExtendedTimer

/**
 * Subclasses supply every view model, use case, callback and screen service through the abstract
 * members, and supply the platform-specific window handling through uiHelper.
 */
abstract class SoloDesktopApplicationBase : ChangeRegionUseCase.Delegate, JavaFxBaseApp() {

    // The system dependent UI helper
    abstract val uiHelper: UIHelper

    /**
     * public functions
     */
    override fun start(stage: Stage) {
        // The " Primary" suffix sets this title apart from the container's title. This stage only
        // serves as the container's owner, and start never shows it.
        stage.title = getApplicationName() + " Primary"
        logger.info { "Starting stage ..." }
        stage.initStyle(StageStyle.TRANSPARENT)
        stage.isAlwaysOnTop = true
        // These are the full bounds of the current screen, used for the first scene size and
        // placement. The later resizing uses the visual bounds instead.
        val primaryScreen = currentScreenState.getCurrentScreenBounds()

        val container = javafx.stage.Stage()
        container.initStyle(StageStyle.TRANSPARENT)
        container.isResizable = false
        container.isAlwaysOnTop = true
        container.title = getApplicationName()
        // With an owner stage and Modality.NONE, the container is tied to the primary stage but
        // blocks input to no window.
        container.initOwner(stage)
        container.initModality(Modality.NONE)

        // Focus change tracking is only registered on Windows.
        registerForStageFocusChanges(container)
        // The close handler is installed before the stage is stored or shown, so any close request
        // from the start onward goes through the quit dialog.
        listenForAppBeingClosedFromTrayIcon(container)

        containerStage = container

        setWindowsFlags()

        // The width supplier reads the current visual bounds on every call, so it follows screen
        // changes. The resize callback sends size changes from the container to resizeStage.
        soloContainer = SoloContainer(
            localizationContextFlow,
            viewModelScope,
            { currentScreenState.getCurrentScreenVisualBounds().width },
            { newWidth, newHeight -> resizeStage(containerStage, newWidth, newHeight) }
        )
    
        lifecycleScope.launch { startRoutine5(this@SoloDesktopApplicationBase) }
    
        soloContainer.setWidgetListener(ToolbarWidgetListener(this@SoloDesktopApplicationBase))

        val containerWidth = primaryScreen.width
        val containerHeight = primaryScreen.height

        // The scene starts at full screen size. The container is shrunk to its laid-out size in
        // the runLater blocks below.
        val scene = Scene(soloContainer, containerWidth, containerHeight)
        val scaleFactor = calculateOverlayScaleFactor(currentScreenState.getCurrentScreenVisualBounds())

        val cssFile = javaClass.getResource("/styles/solo.css")

        scene.stylesheets.add(cssFile?.toExternalForm())

        // Pushes the scaled scene toward the right edge without passing the left edge. Example:
        // maxX 1920, minX 0, scene width 1920 and scale 1.25 give 1920 - 2400 = -480, which is
        // coerced to 0.
        containerStage.x = (primaryScreen.maxX - (scene.width * scaleFactor)).coerceAtLeast(primaryScreen.minX)
        containerStage.y = 0.0
        // This is deferred so it reads soloContainer's size after layout. The width is capped at
        // the screen width.
        Platform.runLater {
            containerStage.height = soloContainer.height * scaleFactor
            containerStage.width = (soloContainer.width * scaleFactor).coerceAtMost(primaryScreen.width)
            containerStage.setCoordinates(primaryScreen)
        }

        scene.fill = Color.TRANSPARENT
        containerStage.scene = scene
        containerStage.isAlwaysOnTop = true

        containerStage.show()

        // Queued after the block above, so the final size comes from the container's own
        // calculated dimensions, going through resizeStage's rounding and scaling.
        Platform.runLater {
            resizeStage(containerStage, soloContainer.calculatedWidth, soloContainer.calculatedHeight)
        }

        // The tray icon takes the current tray state once here. TrayIconStateCollector keeps it up
        // to date after that.
        Platform.runLater {
            trayIcon = TrayIcon(this::onTrayIconClicked).apply {
                state = statusViewModel.trayIconState.value
            }
        }

        // A quit request from the use case shows the same confirmation dialog as closing the
        // window.
        quitAppRequestUseCase.setQuitRequestHandler {
            handleCloseRequest()
        }

        // Registers this class so the use case can call showChangeRegionFlow.
        changeRegionUseCase.setDelegate(this)

        initViewModels()
        logger.info { "Stage started" }
    }

    /**
     * Consuming the request keeps the window open. The quit dialog then decides whether the
     * process ends.
     */
    private fun listenForAppBeingClosedFromTrayIcon(stage: Stage) {
        stage.setOnCloseRequest { event ->
            if (event.eventType != WindowEvent.WINDOW_CLOSE_REQUEST) {
                return@setOnCloseRequest
            }

            // A request that another handler has already consumed is left alone, so the dialog is
            // not shown twice.
            if (!event.isConsumed) {
                event.consume()
                handleCloseRequest()
            }
        }
    }

    /**
     * Builds and shows the quit confirmation on the FX thread. Only the yes button ends the
     * process: it broadcasts Operation.Quit, hides the dialog and calls exitProcess(0). Cancel and
     * back only hide the dialog.
     */
    internal fun handleCloseRequest() {
        Platform.runLater {
            val quitDialog = AlertDialog(
                title = Strings.NORTADOR_ORIGIN,
                description = Strings.EXIT_CONFIRMATION_MESSAGE,
                noButtonText = Strings.EXIT_CONFIRMATION_BUTTON_CANCEL,
                yesButtonText = Strings.EXIT_CONFIRMATION_BUTTON_QUIT,
                noButtonAction = { it.hideDialog() },
                backAction = { it.hideDialog() },
                yesButtonAction = {
                    quitOrRestartBroadcastUseCase.notifyOperation(Operation.Quit)
                    it.hideDialog()
                    exitProcess(0)
                }
            )

            try {
                // Showing the dialog is retried with the settings shown, with the exception
                // handler marking IllegalStateException as the failure to retry on. If that
                // exception still escapes, it is reported as a SilentlyIgnoredUiException instead
                // of being thrown out of the runLater block.
                runUiRetrying(
                    retries = 9,
                    delay = 100L,
                    exceptionHandler = { it is IllegalStateException }
                ) {
                    quitDialog.showDialog()
                }
            } catch (e: IllegalStateException) {
                CrashReporter.getInstance()
                    .captureException(SilentlyIgnoredUiException("Unable to display Quit dialog", e))
            }
        }
    }

    /**
     * Chains two dialogs. proposedRegion is read right after the selection dialog's showDialog
     * returns, so the confirmation appears only if a region different from current was chosen by
     * then. Confirming launches changeRegionCoroutine in lifecycleScope. Back and remind-later
     * only hide the dialog.
     */
    override fun showChangeRegionFlow(current: Region) {
        Platform.runLater {
            var proposedRegion: Region? = null
            // Show region selection dialog
            RegionSelectionDialog(
                currentRegion = current,
                backAction = { it.hideDialog() },
                changeRegionAction = { change, newRegion ->
                    change.hideDialog()
                    proposedRegion = newRegion
                }
            ).showDialog()

            // If the region has been changed, show the confirmation dialog
            proposedRegion.takeIf { it != null && it != current }?.let { region ->
                RegionConfirmationDialog(
                    region = region,
                    primaryAction = { confirmation, _ ->
                        confirmation.hideDialog()
                        lifecycleScope.launch { changeRegionCoroutine(this@SoloDesktopApplicationBase, region) }
                    },
                    backAction = { confirmation -> confirmation.hideDialog() },
                    remindLaterAction = { confirmation -> confirmation.hideDialog() }
                ).showDialog()
            }
        }
    }

    /**
     * Focus tracking exists only on Windows. On other systems nothing toggles the toolbar when the
     * container gains focus.
     */
    private fun registerForStageFocusChanges(container: Stage) {
        val systemOs = getTargetOs()
        when (systemOs) {
            SystemOs.WINDOWS -> {
                container.focusedProperty().addListener(InvalidationListener {
                    // An InvalidationListener fires on every change, so the value is checked, and
                    // only a gain of focus acts. A gain within the tray-click window is skipped
                    // because onTrayIconClicked has already toggled the toolbar, and a second
                    // toggle would undo it.
                    if (container.focusedProperty().value && !isFocusAcquiredFromTrayIcon.get()) {
                        onFocusChanged()
                    }
                })
            }
            else -> logger.debug { "Stage focus change listener not defined for ${getTargetOs()}" }
        }
    }

    private fun setWindowsFlags() {
        Platform.runLater {
            uiHelper.setWindowFlags()
        }
    }

    /**
     * Opens a 500 ms window during which focus gains do not toggle the toolbar. A second click
     * within that window launches another reset coroutine, and whichever finishes first clears the
     * flag.
     */
    private fun onFocusAcquiredFromTrayIcon () {
        isFocusAcquiredFromTrayIcon.set(true)
        lifecycleScope.launch {
            delay(500)
            isFocusAcquiredFromTrayIcon.set(false)
        }
    }

    internal fun onTrayIconClicked() {
        onFocusAcquiredFromTrayIcon()
        widgetViewModel.toggleToolbarVisibility()
        avatarViewModel.onAvatarEvent(SoloAvatarEvent.TrayIconClicked)

        clickEvents.track("TRAY_ICON")
    }

    private fun onFocusChanged() {
        widgetViewModel.toggleToolbarVisibility()
    }

    /**
     * Rounds each size to the nearest whole pixel, with at least 1, then scales it. Example: width
     * 299.6 gives 300, and at scale 1.5 that is 450, capped at the screen width. Width 0 gives 1 ×
     * 1.5 = 1.5, so the stage never reaches zero size. The height is not capped.
     */
    internal fun resizeStage(stg: Stage, newWidth: Double, newHeight: Double) {
        val screenBounds = currentScreenState.getCurrentScreenVisualBounds()
        val scaleFactor = calculateOverlayScaleFactor(screenBounds)
        stg.width = ((newWidth + 0.5).toInt().coerceAtLeast(1).toDouble() * scaleFactor)
                .coerceAtMost(screenBounds.width)
        stg.height = (newHeight + 0.5).toInt().coerceAtLeast(1).toDouble() * scaleFactor

        // The old transform is removed before the new one is added so the scales never stack. The
        // pivot sits at the stage's right edge and top, so content stays anchored top-right.
        stg.scene?.let {
            it.root?.let { root ->
                // Remove the existing transformation
                overlayTransform?.let { oldTransform ->
                    root.transforms.remove(oldTransform)
                }

                // Create a new scaling transformation and apply it
                overlayTransform = Transform.scale(scaleFactor, scaleFactor, stg.width, 0.0)
                root.transforms.add(overlayTransform)
            }
        }

        stg.setCoordinatesImmediately(screenBounds)
        // The new stage height counts as the avatar height when the FTUE overlap is checked.
        checkFtueCollision(stg.height)

        // A requested size of zero in either dimension means the container has nothing to show.
        // The window is minimized unless the annotations or spotlight overlay is visible, because
        // those need the app kept active. Any other size restores the window.
        if ((newWidth <= 0 || newHeight <= 0)
            && !(annotationsViewModel.annotationsState.value.visible)
            && !(spotlightViewModel.spotlightState.value.visible)
        ) {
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
     * Each flow is collected in its own coroutine, so a slow collector does not hold up the
     * others. Every collector gets this instance and calls back into the internal members.
     */
    private fun initViewModels() {
        lifecycleScope.launch {
            // Emissions reach the container collector only when baseAvatarStateData changes.
            avatarViewModel.avatarState
                .distinctUntilChangedBy { it.baseAvatarStateData }
                .collect(SoloContainerStateCollector(this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            stickyNotificationViewModel.viewState.collect(StickyNotificationCollector(this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            // collectLatest cancels handling of the previous focus value when a new one arrives.
            getFocusObservable(
                avatarFlow = avatarViewModel.avatarState,
                widgetFlow = widgetViewModel.widgetState
            ).collectLatest(FocusStealHandler(containerStage, this@SoloDesktopApplicationBase)::handle)
        }

        lifecycleScope.launch {
            statusViewModel.isMicPressed.distinctUntilChanged().collect(AlertSoundCollector(this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            statusViewModel.trayIconState.collect(TrayIconStateCollector(this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            widgetViewModel.widgetState.collect(WidgetStateCollector(this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            statusViewModel.avatarEvent.collect(AvatarEventCollector(this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            ToolbarVisibleFlow(widgetViewModel.widgetState)
                .distinctUntilChanged()
                .collect(ToolbarVisibilityEventCollector(this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            ftueViewModel.ftueState.collect(FtueVisibilityCollector(this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            annotationsViewModel.annotationsState.collect(AnnotationsStateCollector(this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            spotlightViewModel.spotlightState.collect(SpotlightStateCollector(this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            diceViewModel.diceState.collect(DiceStateCollector(this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch { handleAnnotationsUIEvents() }
        lifecycleScope.launch { handleSpotlightUIEvents() }

        lifecycleScope.launch {
            toolbarViewModel.toolbarState.collect(ToolbarStateCollector(this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            // Recommendation handling restarts only when the nested avatarState changes, and
            // collectLatest cancels any handling still running from the previous state.
            AvatarRecommendationFlow(
                upstream = avatarViewModel.avatarState
                    .distinctUntilChangedBy { it.baseAvatarStateData.avatarState }
                )
                .collectLatest(RecommendationShownHandler(this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            // Avatar events from the recommendation view model reuse the same collector type as
            // those from the status view model.
            recommendationViewModel.avatarEvents.collect(AvatarEventCollector(this@SoloDesktopApplicationBase))
        }

        statusViewModel.startObserving()

        lifecycleScope.launch {
            observeTranscriptionModeUseCase.isInNotesTranscriptionModeState.collect(InTranscriptionModeCollector(this@SoloDesktopApplicationBase))
        }

        lifecycleScope.launch {
            observeUserTranscriptionUseCase.finalUnprocessedTranscription.collect(FinalTranscriptCollector(this@SoloDesktopApplicationBase))
        }
    }

    /**
     * The Nothing return type means this collects until its coroutine is cancelled. Events that
     * arrive before the lazy overlay exists are dropped, so an event never creates the overlay.
     */
    private suspend fun handleAnnotationsUIEvents(): Nothing = annotationsViewModel.triggerEvent.collect {
        if (!annotationsOverlayScreen.isInitialized()) {
            return@collect
        }

        annotationsOverlayScreen.value.handle(it)
    }

    /**
     * Same rule as for annotations: nothing is forwarded until the spotlight overlay has been
     * created, and Undo is the only event handled.
     */
    private suspend fun handleSpotlightUIEvents(): Nothing = spotlightViewModel.triggerEvent.collect {
        if (!spotlightOverlayScreen.isInitialized()) {
            return@collect
        }

        when (it) {
            SpotlightUIEvent.Undo -> {
                spotlightOverlayScreen.value.undo()
            }
        }
    }

    /**
     * After 10 seconds, clears the stored class-notes text and pushes the current transcription
     * mode with empty text. Text appended during those 10 seconds is cleared as well.
     */
    internal fun automaticallyDismissClassnotesTranscription() {
        lifecycleScope.launch {
            delay(10_000)
            val isInTranscriptionMode = observeTranscriptionModeUseCase.isInNotesTranscriptionMode()
            classNotesText = ""
            soloContainer.setClassNotesState(isInTranscriptionMode, "")
        }
    }

    /**
     * True only during the 500 ms after a tray click. It is atomic because the FX listener reads
     * it and the coroutine clears it.
     */
    private val isFocusAcquiredFromTrayIcon = AtomicBoolean(false)
    internal lateinit var soloContainer: SoloContainer
    /**
     * Holds the scale applied to the container's root so that the next resize can remove it first.
     */
    private var overlayTransform: Transform? = null

    internal var ftueStage: Stage? = null
    /**
     * Holds the FTUE root's scale for the same remove-then-add step in setFtuePosition.
     */
    private var ftueTransform: Transform? = null

    /**
     * Built during construction, so lifecycleScope has to be available by then.
     */
    internal val systemSoundManager = SystemSoundManager(lifecycleScope)

    companion object {
        private const val IS_DEBUG = false
    }

    abstract val statusViewModel: StatusViewModel
    abstract val avatarViewModel: AvatarViewModel
    abstract val extendedTimersViewModel: ExtendedTimersViewModel
    abstract val widgetViewModel: WidgetViewModel
    abstract val toolbarViewModel: ToolbarViewModel
    abstract val ftueViewModel: FTUEViewModel
    abstract val recommendationViewModel: RecommendationViewModel
    abstract val stickyNotificationViewModel: StickyNotificationViewModel
    abstract val annotationsViewModel: AnnotationsViewModel
    abstract val spotlightViewModel: SpotlightViewModel
    abstract val diceViewModel: DiceViewModel
    abstract val diceSceneProvider: DiceSceneProvider
    abstract val observeLoginStateUseCase: ObserveLoginStateUseCase
    abstract val loginFunction: () -> Unit
    abstract val installBrowserExtension: () -> Unit
    abstract val openAccessibilitySettings: () -> Unit
    abstract val reRequestMicrophonePermissions: () -> Unit
    abstract val openHelpFunction: () -> Unit
    abstract val openProxyCredentialsConfigurationFunction: () -> Unit
    abstract val quitAppRequestUseCase: QuitAppRequestUseCase
    abstract val quitOrRestartBroadcastUseCase: QuitOrRestartBroadcastUseCase
    abstract val changeRegionUseCase: ChangeRegionUseCase
    abstract val hideAppNotificationUseCase: HideAppNotificationUseCase
    abstract val requestAttentionNotificationUseCase: RequestAttentionNotificationUseCase
    abstract val currentScreenState: CurrentScreenState
    abstract val getApplicationName: GetApplicationName
    abstract val batteryLevelUseCase: ObserveRcuBatteryLevelUseCase
    abstract val localizationContextFlow: StateFlow<LocalizationContext>
    abstract val clickEvents: ClickEvents
    abstract val recommendationEvents: RecommendationEvents
    abstract val viewModelScope : CoroutineScope
    abstract val annotationsOverlayScreen: Lazy<AnnotationsOverlayScreen>
    abstract val spotlightOverlayScreen: Lazy<SpotlightOverlayScreen>
    abstract val observeTranscriptionModeUseCase: ObserveTranscriptionModeUseCase
    abstract val observeUserTranscriptionUseCase: ObserveUserTranscriptionUseCase
    abstract val timersUseCase: ExtendedTimersUseCase

    abstract fun isAnnotationsEnabled(): Boolean
    abstract fun isSpotlightEnabled(): Boolean

    private var classNotesText = ""
    private var isClassNotesEnabled = false
    /**
     * Assigned only in start. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var containerStage: Stage
        private set

    /**
     * Moves the event onto the FX thread before it reaches the avatar view model.
     */
    internal fun forwardAvatarEvent(event: BaseAvatarEvent) =
        Platform.runLater {
            avatarViewModel.onAvatarEvent(event)
        }

    /**
     * Runs on the FX thread, like classNotesTextAppended, so both fields are only touched there.
     * Disabling drops any collected text, and re-enabling starts from what is left.
     */
    internal fun classNotesEnabledChanged(enabled: Boolean) = Platform.runLater {
        isClassNotesEnabled = enabled
        if (!isClassNotesEnabled) {
            classNotesText = ""
        }
        soloContainer.setClassNotesState(isClassNotesEnabled, classNotesText)
    }

    /**
     * Text that arrives while notes are disabled is ignored and never stored.
     */
    internal fun classNotesTextAppended(text: String) = Platform.runLater {
        if (isClassNotesEnabled) {
            classNotesText += text
            soloContainer.setClassNotesState(isClassNotesEnabled, classNotesText)
        }
    }
    internal var trayIcon: TrayIcon? = null
    private var diceStage: Stage? = null

    internal fun toggleToolbar()
    {
        widgetViewModel.toggleToolbarVisibility()
    }

    /**
     * Each call adds a new timer with a fresh UUID and a random length from 10 to 179 seconds,
     * because the upper bound of nextInt is exclusive.
     */
    internal fun createRandomTimer() {
        timersUseCase.create(
            id = UUID.randomUUID().toString(),
            tag = "Timer",
            style = ExtendedTimer.Style.Snack,
            time = Random.nextInt(10, 180).toDuration(DurationUnit.SECONDS),
        )
    }

    /**
     * The first show creates the lazy overlay, and only when annotations are enabled. The listener
     * is set again on every show.
     */
    internal fun showAnnotations() {
        if (isAnnotationsEnabled()) {
            annotationsOverlayScreen.value.apply {
                setListener(annotationsViewModel)
                show()
            }
        }
    }

    /**
     * The isInitialized check keeps hiding from creating an overlay that was never shown.
     */
    internal fun hideAnnotations() {
        if (annotationsOverlayScreen.isInitialized()) {
            annotationsOverlayScreen.value.hide()
        }
    }

    /**
     * Same lazy rule as annotations. Showing goes through checkPermissionsAndShow instead of a
     * direct show.
     */
    internal fun showSpotlight() {
        if (isSpotlightEnabled()) {
            spotlightOverlayScreen.value.apply {
                setListener(spotlightViewModel)
                checkPermissionsAndShow()
            }
        }
    }

    internal fun hideSpotlight() {
        if (spotlightOverlayScreen.isInitialized()) {
            spotlightOverlayScreen.value.hide()
        }
    }

    /**
     * Each call builds a new stage at the top-left corner of the current screen's visual bounds
     * and stores it in diceStage.
     */
    internal fun showDice(diceResults: List<DiceResult>) {
        diceStage = Stage(StageStyle.TRANSPARENT).apply {
            isAlwaysOnTop = true
            title = "Dice result"
            scene = diceSceneProvider.createDiceScene(
                results = diceResults
            )
            x = currentScreenState.currentScreenState.value.screen.visualBounds.minX
            y = currentScreenState.currentScreenState.value.screen.visualBounds.minY
            show()
        }
    }

    /**
     * Hides the current dice stage and forgets it, so the next call does nothing until showDice
     * runs again.
     */
    internal fun hideDice() {
        diceStage?.hide()
        diceStage = null
    }

    /**
     * Replaces any open FTUE stage. Back and remind-later dismiss with true, while
     * done-not-show-again dismisses with false. Enabling FTUE clears the avatar to hidden and
     * closes the toolbar and its popup menu.
     */
    internal fun showFtue() {
        if (ftueStage != null) {
            ftueStage!!.close()
        }

        val ftueContainerPane = FtueContainerPane()
        // Set the callback
        ftueContainerPane.listener = (object : FTUEListener {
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

        val cssFile = javaClass.getResource("/styles/solo.css")
        val ftueCss = cssFile?.toExternalForm()

        // 360×612 is the unscaled layout size. setFtuePosition scales the stage and root together
        // to fit the screen.
        val scene = Scene(ftueContainerPane, 360.0, 612.0)
        scene.stylesheets.add(ftueCss)
        scene.fill = Color.TRANSPARENT

        val stage = Stage(StageStyle.TRANSPARENT).apply {
            isAlwaysOnTop = true
            title = "Nortador Origin FTUE"
            this.scene = scene
        }
        setFtuePosition(stage)

        stage.show()

        // Runs in a new MainScope, not lifecycleScope, so it outlives cancellation of the
        // lifecycle scope.
        MainScope().launch {
            ftueCoroutine(stage, this@SoloDesktopApplicationBase)
        }

        ftueStage = stage

        // After 1s send Introduction message
        lifecycleScope.launch {
            // Delays the greeting by one second after the FTUE opens, then sends it as a cloud
            // response.
            delay(1_000)
            avatarViewModel.onAvatarEvent(BaseAvatarEvent.CloudResponseReceived(Strings.FTUE_HI_NORTADOR))
        }
    }

    // Positions the FTUE stage in the bottom right corner of the current screen
    internal fun setFtuePosition(ftueStage: Stage) {
        // Example with factor 1.5: the stage is 540×918 and sits 564 px left of maxX and 942 px
        // above maxY, so the 16 px margin scales to 24 px. The pivot at 0,0 scales the content
        // from the top-left.
        val screenBounds = currentScreenState.getCurrentScreenVisualBounds()

        // The FTUE is built out of a container with a margin, ensure the margin in px are correctly calculated as well
        val factor = calculateFtueScaleFactor(screenBounds.height)

        ftueStage.width = 360.0 * factor
        ftueStage.height = 612.0 * factor

        // The offsets include a 16px margin to the bottom right of the popup
        ftueStage.x = screenBounds.maxX - 376.0 * factor
        ftueStage.y = screenBounds.maxY - 628.0 * factor

        // Remove the existing transformation
        ftueTransform?.let {
            ftueStage.scene.root.transforms.remove(ftueTransform)
        }

        // Create a new scaling transformation and apply it
         ftueTransform = Transform.scale(factor, factor, 0.0, 0.0).also { transform ->
            ftueStage.scene.root.transforms.add(transform)
        }

    }

    /**
     * Safe to call when no FTUE is open, and after closing, showFtue starts fresh.
     */
    internal fun hideFtue() {
        ftueStage?.close()
        ftueStage = null
    }

    /**
     * Does nothing unless an FTUE is open. The pane is enabled when the absolute FTUE y is more
     * than 20 below avatarHeight. Example: avatarHeight 300 and y 500 give 500 > 280, which is
     * true.
     */
    private fun checkFtueCollision(avatarHeight: Double) {
        ftueStage?.let { stg ->
            val screenBounds = currentScreenState.getCurrentScreenVisualBounds()
            logger.debug { "checkFtueCollision" }
            logger.debug { "screenBounds: $screenBounds" }
            logger.debug { "avatarHeight: $avatarHeight" }
            logger.debug { "stg.y: ${stg.y}" }
            (stg.scene.root as? FtueContainerPane)?.enableDisable(abs(stg.y) > avatarHeight - 20)
        }
    }

    /**
     * Sets a global limit from the visual height: below 600 gives 4, below 690 gives 5, below 790
     * gives 6, below 870 gives 7, and anything else gives 8. Example: 768 gives 6 and 900 gives 8.
     */
    internal fun configureViewsForTheScreen() {
        val screenBounds = currentScreenState.getCurrentScreenVisualBounds()

        DisambiguationList.MAX_ITEM_COUNT =
            if (screenBounds.height < 600) 4
            else if (screenBounds.height < 690) 5
            else if (screenBounds.height < 790) 6
            else if (screenBounds.height < 870) 7
            else 8
    }

    /**
     * Invoked when the SoloDesktopApplication instance should release resources, if needed.
     */
    override fun stop() {
        avatarViewModel.onClearViewModel()
        statusViewModel.onClearViewModel()
        widgetViewModel.onClearViewModel()
    }
}

/** Applies an annotations view model event to the overlay. */
internal fun AnnotationsOverlayScreen.handle(event: AnnotationsUIEvent) {
    // The when is exhaustive over the event types. ChangeTool converts the event's tool with
    // toDrawingTool before applying it, and Clear passes on its explicit flag.
    when (event) {
        AnnotationsUIEvent.Undo -> {
            undo()
        }
        AnnotationsUIEvent.Redo -> {
            redo()
        }
        is AnnotationsUIEvent.Clear -> {
            clear(event.explicit)
        }
        is AnnotationsUIEvent.ChangeColor -> {
            setPaintColor(event.color)
        }
        is AnnotationsUIEvent.ChangeTool -> {
            setDrawingTool(event.tool.toDrawingTool())
        }
    }
}
