/*
 * Stacks a toolbar pane and a timer pane at the top right and animates each in or out as the
 * widget state changes. Each animation step, and each toolbar width change, reports the current
 * measured size through onResizeRequest. A visibility change also reports a size through
 * onContainerSizeChange, computed from the new state alone. The listener assigned here is passed
 * on to both child panes.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.scene.Node
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Background
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.fxviews.anims.WidgetShowHideAnimation
import org.nortador.sharedui.fxviews.models.TimerViewState
import org.nortador.sharedui.fxviews.models.WidgetState
import org.nortador.sharedui.fxviews.utils.SoloMeasurable
import org.nortador.sharedui.fxviews.utils.calculateHeight
import org.nortador.sharedui.fxviews.utils.calculateWidth
import kotlin.math.max

class WidgetContainerPane(
    localizationContextFlow: StateFlow<LocalizationContext>,
    viewModelScope: CoroutineScope,
    private val onResizeRequest: (width: Double, height: Double) -> Unit,
    private val onContainerSizeChange: (width: Double, height: Double) -> Unit
) : AnchorPane(), SoloMeasurable {

    /**
     * The timer receives the listener only if it also implements TimerListener; otherwise the
     * timer's listener is set to null.
     */
    var listener: WidgetListener? = null
        set(value) {
            field = value
            timer.timerListener = value as? TimerListener
            options.listener = value
        }


    private val options = ToolbarPane(localizationContextFlow, viewModelScope)

    private val timer = TimerPane(localizationContextFlow, viewModelScope)

    /**
     * Both animations call onRecalculateSize, so the host is told the measured size as the panes
     * move.
     */
    private val optionAnimation =
        WidgetShowHideAnimation(options, ::onRecalculateSize)

    private val timerAnimation =
        WidgetShowHideAnimation(timer, ::onRecalculateSize)

    init {
        background = Background.EMPTY

        options.isVisible = false
        timer.isVisible = false

        setAnchors(options)
        setAnchors(timer)

        options.widthProperty().addListener { _, _, _ -> onRecalculateSize() }

        children.addAll(options, timer)
    }

    override val calculatedWidth: Double
        get() {
            // The 16 added to the width matches the right anchor margin. A width of 200 reports
            // 216, and a width of zero stays zero, so an empty container takes no space.
            val w = max(options.calculateWidth(), timer.calculateWidth())
            return if (w != 0.0) w + 16 else 0.0
        }

    override val calculatedHeight: Double
        get() {
            // Each pane with nonzero height adds a 16-pixel gap. Panes of 72 and 72 give 72 + 72 +
            // 32 = 176.
            val componentCount = (if (options.calculateHeight() > 0) 1 else 0) +
                    (if (timer.calculateHeight() > 0) 1 else 0)
            return options.calculateHeight() + timer.calculateHeight() + (16 * componentCount)
        }

    private fun setAnchors(node: Node) {
        setTopAnchor(node, 0.0)
        setRightAnchor(node, 16.0)
    }

    /**
     * Starts with both panes hidden, matching the invisible panes set in init, so the first state
     * that shows either pane triggers an animation.
     */
    private var lastState = WidgetState(isToolbarVisible = false, isTimerVisible = false)

    fun setWidgetState(widgetState: WidgetState) {
        val isContainerResize = run {
            var isContainerResize = false
            // A timer change restarts the toolbar animation too, because the toolbar's position
            // depends on whether the timer is visible.
            if (lastState.isToolbarVisible != widgetState.isToolbarVisible
                || lastState.isTimerVisible != widgetState.isTimerVisible
            ) {
                optionAnimation.start(widgetState.isToolbarVisible, getOptionsPosition(widgetState = widgetState))
                isContainerResize = true
            }
            if (lastState.isTimerVisible != widgetState.isTimerVisible) {
                // The timer always takes position 0. The toolbar moves to position 1 below it when
                // the timer is visible.
                timerAnimation.start(widgetState.isTimerVisible, 0)
                isContainerResize = true
            }
            isContainerResize
        }

        lastState = widgetState
        // onContainerSizeChange fires only when a pane's visibility actually changed, so repeated
        // identical states are ignored.
        if (isContainerResize) onContentSizeChanged(widgetState)
    }

    private fun getOptionsPosition(widgetState: WidgetState): Int {
        return if (widgetState.isTimerVisible) 1
        else 0
    }

    private fun onRecalculateSize() {
        onResizeRequest(calculatedWidth, calculatedHeight)
    }

    private fun onContentSizeChanged(widgetState: WidgetState) {
        onContainerSizeChange(calculatedWidth, calculateHeightFromState(widgetState))
    }

    /**
     * The height is derived from flags rather than measured panes: 88 per visible pane. Both
     * visible gives 176, and none gives 0.
     */
    private fun calculateHeightFromState(widgetState: WidgetState): Double {
        val componentCount = (if (widgetState.isTimerVisible) 1 else 0) +
                (if (widgetState.isToolbarVisible) 1 else 0)
        return 88.0 * componentCount
    }

    fun setTimerState(timerViewState: TimerViewState) {
        timer.setTimerState(timerViewState)
    }

    fun setUserLoginStatus(isLoggedIn: Boolean, isUserSubscriptionValid: Boolean) {
        options.setUserLoginStatus(isLoggedIn, isUserSubscriptionValid)
    }
}
