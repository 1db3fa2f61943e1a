/*
 * Hosts an ExtendedTimerPane in its own transparent, always-on-top, fixed-size window and keeps
 * that window in step with a stream of timer states. Construction builds the pane first, then its
 * scene and stage, and the init block then starts three coroutines in the given scope. One eases
 * the window toward drag targets, one copies the scene's size into the stage and the measured
 * size, and one applies each timer state on the JavaFX thread. Button clicks from the pane are
 * passed on as suspend callbacks launched in the same scope.
 */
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
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.fxviews.utils.SoloMeasurable
import org.nortador.sharedui.viewmodels.usecases.ExtendedTimer

class ExtendedTimerContainerPane(
    val timer: Flow<ExtendedTimer>,
    val viewModelScope: CoroutineScope,
    private val localizationContextFlow: StateFlow<LocalizationContext>,
    private val onTimerPlayPauseClicked: suspend () -> Unit,
    private val onTimerMinimizeClicked: suspend () -> Unit,
    private val onTimerCloseClicked: suspend () -> Unit,
) : SoloMeasurable {
    /**
     * Backing state for calculatedWidth and calculatedHeight. Both read 0.0 until the scene first
     * reports a size change.
     */
    private val _calculatedWidthFlow = MutableStateFlow(0.0)
    private val _calculatedHeightFlow = MutableStateFlow(0.0)
    override val calculatedWidth: Double
        get() = _calculatedWidthFlow.value
    override val calculatedHeight: Double
        get() = _calculatedHeightFlow.value

    /**
     * Field order matters: the pane must exist before the scene wraps it, and both run before
     * init, so the stage is ready when the coroutines start.
     */
    private val timerPane = buildExtendedTimerPane()
    private val timerStage = getTimerStage(getTimerScene(timerPane))

    init {
        viewModelScope.launch {
            // collectLatest cancels an unfinished glide when a new target arrives, so the window
            // heads for the newest target from wherever it stopped.
            timerPane.dragTargetPosition.collectLatest { (targetX, targetY) ->
                // Ease the stage toward the drag target in small steps
                var currentX = timerStage.x
                var currentY = timerStage.y
                val lerpFactor = 0.2

                // Each step covers 20% of the remaining gap. From 100 px away the gap goes 80, 64,
                // 51.2 and so on, dropping to 0.5 or less after 24 steps, about 0.4 s at 16 ms
                // each. If the window is already that close on both axes, it is not moved.
                while (abs(currentX - targetX) > 0.5 || abs(currentY - targetY) > 0.5) {
                    currentX += (targetX - currentX) * lerpFactor
                    currentY += (targetY - currentY) * lerpFactor
                    setPosition(currentX, currentY)
                    delay(16.milliseconds)
                }
            }
        }

        viewModelScope.launch {
            // The launched body only registers these listeners once and then finishes; the
            // listeners keep firing on every later resize.
            timerStage.scene.widthProperty().addListener { _, _, newValue ->
                _calculatedWidthFlow.update { newValue.toDouble() }
                timerStage.width = newValue.toDouble()
            }
            timerStage.scene.heightProperty().addListener { _, _, newValue ->
                _calculatedHeightFlow.update { newValue.toDouble() }
                timerStage.height = newValue.toDouble()
            }
        }

        viewModelScope.launch {
            timer.collectLatest {
                // run on UI thread
                Platform.runLater {
                    // Visibility is applied before the pane is updated, on the FX thread, and a
                    // new listener object is built for every emitted state.
                    setStageVisibility(it)
                    timerPane.setTimerState(
                        it, object : TimerListener {
                            override fun onTimerPlayPauseClicked() {
                                // Clicks arrive in FX event handlers, so the suspend callback is
                                // launched rather than called there.
                                viewModelScope.launch { this@ExtendedTimerContainerPane.onTimerPlayPauseClicked() }
                            }

                            override fun onTimerMinimizeClicked() {
                                viewModelScope.launch { this@ExtendedTimerContainerPane.onTimerMinimizeClicked() }
                            }

                            override fun onTimerCloseClicked() {
                                viewModelScope.launch { this@ExtendedTimerContainerPane.onTimerCloseClicked() }
                            }

                        }, this@ExtendedTimerContainerPane::hide, this@ExtendedTimerContainerPane::show
                    )
                }
            }
        }
    }

    private fun setStageVisibility(it: ExtendedTimer) {
        // Any visibility other than Visible hides the window.
        if (it.visibility == ExtendedTimer.Visibility.Visible) {
            show()
        } else {
            hide()
        }
    }

    fun setPosition(x: Double, y: Double) {
        timerStage.x = x
        timerStage.y = y
    }

    fun getPosition(): Pair<Double, Double> {
        return Pair(timerStage.x, timerStage.y)
    }

    fun show() {
        // The window is shown only when this launched coroutine runs, not before show() returns;
        // hide() behaves the same way.
        viewModelScope.launch {
            timerStage.show()
        }
    }

    fun hide() {
        viewModelScope.launch {
            timerStage.hide()
        }
    }

    private fun getTimerScene(timerPane: ExtendedTimerPane): Scene {
        val scene = Scene(timerPane)
        scene.fill = Color.TRANSPARENT
        scene.stylesheets.add(javaClass.classLoader.getResource("styles/solo.css")?.toExternalForm())
        return scene
    }

    private fun buildExtendedTimerPane(): ExtendedTimerPane {
        return ExtendedTimerPane(
            localizationContextFlow = localizationContextFlow,
            viewModelScope = viewModelScope,
        )
    }

    private fun getTimerStage(timerScene: Scene): Stage {
        val timerStage = Stage()
        // A transparent stage style together with the scene's transparent fill leaves only the
        // pane's own drawing visible.
        timerStage.initStyle(StageStyle.TRANSPARENT)
        timerStage.isResizable = false
        timerStage.isAlwaysOnTop = true
        timerStage.scene = timerScene
        return timerStage
    }

}
