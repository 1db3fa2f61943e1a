package org.nortador.sharedui.fxviews.widget

import javafx.application.Platform
import javafx.scene.Scene
import javafx.scene.paint.Color
import javafx.stage.Stage
import javafx.stage.StageStyle
import kotlin.math.abs
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.fxviews.utils.SoloMeasurable
import org.nortador.timers.domain.ExtendedTimer

/**
 * This is a container pane for [ExtendedTimerPane] that also wraps a JavaFX [Stage] and [Scene], making it a
 * standalone window.
 *
 * @property timer The flow representing the current timer state we need to show. It controls both the contents, as well
 * as the container visibility.
 * @property viewModelScope The scope in which we want to run the flow collection.
 * @property localizationContextFlow The flow of the localization context currently in use.
 * @property onTimerPlayPauseClicked Defines the behaviour when the user presses the timer's play or pause button.
 * @property onTimerCompactClick Defines the behaviour when the user presses the timer's compact view button.
 * @property onTimerExpandClick Defines the behaviour when the user presses the timer's expand button.
 * @property onTimerCloseClicked Defines the behaviour when the user presses the timer's close button.
 * @property onTimerHideClicked Defines the behaviour when the user presses the timer's hide button while the
 * timer is in compact view.
 */
class ExtendedTimerContainerPane(
    val timer: Flow<ExtendedTimer>,
    val viewModelScope: CoroutineScope,
    private val localizationContextFlow: StateFlow<LocalizationContext>,
    private val onTimerPlayPauseClicked: suspend () -> Unit,
    private val onTimerCompactClick: suspend () -> Unit,
    private val onTimerExpandClick: suspend () -> Unit,
    private val onTimerCloseClicked: suspend () -> Unit,
    private val onTimerHideClicked: suspend () -> Unit) : SoloMeasurable {
    //region Private Values
    private val logger = KotlinLogging.logger {}

    /**
     * Both sizes stay 0.0 until the scene first reports a size change.
     */
    private val _calculatedWidthFlow = MutableStateFlow(0.0)
    private val _calculatedHeightFlow = MutableStateFlow(0.0)
    //endregion

    //region Main Fields
    /**
     * The [ExtendedTimerPane] instance that handles all UI display operations.
     */
    private val timerPane: ExtendedTimerPane = this.buildExtendedTimerPane(
        object : TimerListener {
            override fun onTimerPlayPauseClicked() {
                // Listener callbacks are not suspending, so each click launches its handler in
                // viewModelScope and returns at once.
                viewModelScope.launch { this@ExtendedTimerContainerPane.onTimerPlayPauseClicked() }
            }

            override fun onTimerCompactClicked() {
                viewModelScope.launch { this@ExtendedTimerContainerPane.onTimerCompactClick() }
            }

            override fun onTimerCloseClicked() {
                viewModelScope.launch { this@ExtendedTimerContainerPane.onTimerCloseClicked() }
            }

            override fun onTimerExpandClicked() {
                viewModelScope.launch { this@ExtendedTimerContainerPane.onTimerExpandClick() }
            }

            override fun onTimerHideClicked() {
                viewModelScope.launch { this@ExtendedTimerContainerPane.onTimerHideClicked() }
            }
        })

    /**
     * The [Stage] instance that holds everything together.
     */
    private var timerStage: Stage = this.getTimerStage(this.getTimerScene(this.timerPane))
    //endregion

    //region Properties
    override val calculatedWidth: Double
        get() = this._calculatedWidthFlow.value
    override val calculatedHeight: Double
        get() = this._calculatedHeightFlow.value

    /**
     * Allows us to set the position of the timer's [Stage].
     */
    fun setPosition(x: Double, y: Double) {
        this.timerStage.x = x
        this.timerStage.y = y
    }

    /**
     * Allows us to query the current position of the timer's [Stage].
     */
    val position: Pair<Double, Double>
        get() = Pair(this.timerStage.x, this.timerStage.y)
    //endregion

    //region Initialisation Methods
    init {
        // Animate the stage towards the latest drag target position
        this.viewModelScope.launch {
            // collectLatest cancels a running animation at its next delay when a new target
            // arrives, and the new loop starts from wherever the stage is at that moment.
            this@ExtendedTimerContainerPane.timerPane.dragTargetPosition.collectLatest { targetPos ->
                var curX: Double = this@ExtendedTimerContainerPane.timerStage.x
                var curY: Double = this@ExtendedTimerContainerPane.timerStage.y

                var targetX: Double = targetPos.first
                var targetY: Double = targetPos.second

                // Runs until the stage is within half a pixel of the target on both axes; a move
                // smaller than that on each axis never starts the loop.
                while(abs(curX - targetX) > 0.5 || abs(curY - targetY) > 0.5) {
                    // Iteratively move towards the target over time
                    val xMovementRemaining = targetX - curX
                    val yMovementRemaining = targetY - curY

                    // Each step covers a fifth of the remaining gap, so motion eases out. For a
                    // 100 px gap the steps are 20, 16, 12.8 and so on, and after 24 steps about
                    // 0.47 px remains, which ends the loop.
                    curX += xMovementRemaining * 0.2
                    curY += yMovementRemaining * 0.2

                    this@ExtendedTimerContainerPane.setPosition(curX, curY)

                    // A 16 ms pause gives roughly 60 steps per second, so the 24 steps above take
                    // about 0.4 s.
                    delay(16.milliseconds)
                }
            }
        }

        // Launch the changes to the stage size based on changes in the scene size
        this.viewModelScope.launch {
            // Whenever the stage height changes, the stage is sized back to the scene.
            this@ExtendedTimerContainerPane.timerStage.heightProperty().addListener { _, _, _ -> this@ExtendedTimerContainerPane.timerStage.sizeToScene() }
            // The scene width is both published as calculatedWidth and copied onto the stage, so
            // the window follows the content.
            this@ExtendedTimerContainerPane.timerStage.scene.widthProperty().addListener { _, _, newValue ->
                this@ExtendedTimerContainerPane._calculatedWidthFlow.update { newValue.toDouble() }
                this@ExtendedTimerContainerPane.timerStage.width = newValue.toDouble()
            }
            // Same as the width listener, for height.
            this@ExtendedTimerContainerPane.timerStage.scene.heightProperty().addListener { _, _, newValue ->
                this@ExtendedTimerContainerPane._calculatedHeightFlow.update { newValue.toDouble() }
                this@ExtendedTimerContainerPane.timerStage.height = newValue.toDouble()
            }
        }

        // Launch the flow collection
        this.viewModelScope.launch {
            this@ExtendedTimerContainerPane.timer.collectLatest { timerInstance ->
                Platform.runLater {
                    // Visibility is applied before the pane state; the pane also receives show and
                    // hide so it can toggle the window itself.
                    this@ExtendedTimerContainerPane.setStageVisibility(timerInstance)
                    this@ExtendedTimerContainerPane.timerPane.setTimerState(timerInstance, hide = this@ExtendedTimerContainerPane::hide, show = this@ExtendedTimerContainerPane::show)
                }
            }
        }
    }
    //endregion

    //region Timer Behaviour Methods
    /**
     * Shows the timer Stage container.
     */
    fun show() {
        this.viewModelScope.launch {
            this@ExtendedTimerContainerPane.timerStage.show()
        }
    }

    /**
     * Hides the timer Stage container.
     */
    fun hide() {
        this.viewModelScope.launch {
            // A failure while hiding is logged instead of thrown, so it does not escape into
            // viewModelScope.
            runCatching { this@ExtendedTimerContainerPane.timerStage.hide() }.onFailure {
                this@ExtendedTimerContainerPane.logger.warn(it) { "Averted a race condition crash while hiding the timer" }
            }
        }
    }

    /**
     * Allows us to update the stage's visibility based on the current [ExtendedTimer] instance.
     */
    private fun setStageVisibility(extendedTimer: ExtendedTimer) {
        // Only Visible shows the stage; every other visibility value hides it.
        when (extendedTimer.visibility) {
            ExtendedTimer.Visibility.Visible -> this.show()
            else -> this.hide()
        }
    }
    //endregion

    //region Auxiliary Scene-Creation Methods
    /**
     * Generates a [Scene] instance that will be used to show the timer's contents. This mainly serves as a thin
     * wrapper so the code for creating this supporting UI element doesn't affect more relevant property creation.
     *
     * @param timerPane The [ExtendedTimerPane] that was automatically created for this container.
     * @return Returns the [Scene] instance that was generated.
     */
    private fun getTimerScene(timerPane: ExtendedTimerPane): Scene {
        // Build the Scene instance
        val scene: Scene = Scene(timerPane)

        // Adjust the scene properties
        scene.fill = Color.TRANSPARENT

        // Define the style for the stage
        scene.stylesheets.add(this::class.java.classLoader.getResource("styles/solo.css")?.toExternalForm())

        return scene
    }

    /**
     * Allows us to build our instance of [ExtendedTimerPane] to attach to the container.
     *
     * @param listener The class that will pick up timer interaction events.
     * @return Returns the built [ExtendedTimerPane] element.
     */
    private fun buildExtendedTimerPane(listener: TimerListener): ExtendedTimerPane {
        // Called while properties are initialised, before the init block. The constructor
        // properties it reads are already set at that point.
        return ExtendedTimerPane(listener, this.localizationContextFlow, this.viewModelScope)
    }

    /**
     * Generates a [Stage] instance based on the previously-generated Scene that can host our view. This mainly serves
     * as a thin wrapper so the code for creating this supporting UI element doesn't affect anything else.
     *
     * @param timerScene The scene that was automatically created for this container.
     * @return Returns the [Stage] instance that was generated.
     */
    private fun getTimerStage(timerScene: Scene): Stage {
        // Build and configure the Stage instance
        val stage = Stage()
        // initStyle must be called before the stage is first shown. Together with the transparent
        // scene fill, it leaves only the pane's own drawing visible.
        stage.initStyle(StageStyle.TRANSPARENT)
        stage.isResizable = false
        // Keeps the timer window above other windows.
        stage.isAlwaysOnTop = true

        // Set the scene for the stage
        stage.scene = timerScene
        stage.title = "Example Desk Timer"

        return stage
    }
    //endregion
}
