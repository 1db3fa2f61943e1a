/*
 * Hosts a toolbar pane and a timer pane in the widget, animating each in or out when a new
 * WidgetState changes its visibility. Size is reported two ways: onResizeRequest gets the size
 * measured from the children, on toolbar width changes and from the animations, while
 * onContainerSizeChange gets the width plus a height computed from the requested state whenever
 * visibility changes. The listener setter passes one WidgetListener on to both children.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.scene.Node
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Background
import org.nortador.sharedui.fxviews.anims.WidgetShowHideAnimation
import org.nortador.sharedui.fxviews.models.TimerViewState
import org.nortador.sharedui.fxviews.models.WidgetState
import org.nortador.sharedui.fxviews.utils.SoloMeasurable
import org.nortador.sharedui.fxviews.utils.calculateHeight
import org.nortador.sharedui.fxviews.utils.calculateWidth
import kotlin.math.max

class WidgetContainerPane(
    private val onResizeRequest: (width: Double, height: Double) -> Unit,
    private val onContainerSizeChange: (width: Double, height: Double) -> Unit
) : AnchorPane(),
    SoloMeasurable {

    var listener: WidgetListener? = null
        set(value) {
            field = value
            timer.timerListener = value
            options.listener = value
        }

    private val options = ToolbarPane()
    private val timer = TimerPane()

    /**
     * Both animations are given onRecalculateSize, so they can push a freshly measured size to
     * onResizeRequest.
     */
    private val optionAnimation = WidgetShowHideAnimation(options, ::onRecalculateSize)
    private val timerAnimation = WidgetShowHideAnimation(timer) { onRecalculateSize() }

    /**
     * Starts with both parts hidden, matching init, so the first state that shows either part
     * triggers its animation.
     */
    private var lastState = WidgetState(
        isToolbarVisible = false,
        isTimerVisible = false
    )

    init {
        background = Background.EMPTY

        options.isVisible = false
        timer.isVisible = false

        setAnchors(options)

        setAnchors(timer)

        // Width depends on the toolbar's width, so any change in it re-sends the measured size.
        options.widthProperty().addListener { _, _, _ ->
            onRecalculateSize()
        }

        children.addAll(options, timer)
    }

    override val calculatedWidth: Double
        get() {
            // Widest child plus 16 of padding, or 0 when both measure 0; toolbar 200 and timer 150
            // give 216.
            val w = max(options.calculateWidth(), timer.calculateWidth())
            return if (w == 0.0) 0.0 else {
                w + 4 * 4
            }
        }

    override val calculatedHeight: Double
        get() {
            // Sums the child heights and adds 16 for each child with a positive height; heights 40
            // and 60 give 132, and a lone 60 gives 76.
            var componentCount = 0
            componentCount += if (options.calculateHeight() > 0) 1 else 0
            componentCount += if (timer.calculateHeight() > 0) 1 else 0
            val h = options.calculateHeight() + timer.calculateHeight()

            return h + componentCount * 4 * 4
        }


    private fun setAnchors(node: Node) {
        setTopAnchor(node, 0.0)
        setRightAnchor(node, 16.0)
    }

    fun setWidgetState(widgetState: WidgetState) {
        var isContainerResize = false

        // The toolbar also re-animates when only the timer flag changes, because its position
        // index depends on whether the timer is shown.
        if (lastState.isToolbarVisible != widgetState.isToolbarVisible ||
            lastState.isTimerVisible != widgetState.isTimerVisible
        ) {
            optionAnimation.start(widgetState.isToolbarVisible, getOptionsPosition(widgetState))
            isContainerResize = true
        }

        if (lastState.isTimerVisible != widgetState.isTimerVisible) {
            // The timer always animates at position 0.
            timerAnimation.start(widgetState.isTimerVisible, 0)
            isContainerResize = true
        }

        // Stored before notifying, so repeating the same state starts no animation and sends no
        // container size.
        lastState = widgetState

        if (isContainerResize) {
            onContentSizeChanged(widgetState)
        }
    }

    /**
     * The toolbar takes slot 1 when the timer occupies slot 0, and slot 0 otherwise.
     */
    private fun getOptionsPosition(widgetState: WidgetState) = if (widgetState.isTimerVisible) 1 else 0

    internal fun onRecalculateSize() {
        onResizeRequest(calculatedWidth, calculatedHeight)
    }

    private fun onContentSizeChanged(widgetState: WidgetState) {
        // Height comes from the target state, not from the children's current measurements.
        onContainerSizeChange(calculatedWidth, calculateHeightFromState(widgetState))
    }

    private fun calculateHeightFromState(widgetState: WidgetState): Double {
        var componentCount = 0
        componentCount += if (widgetState.isTimerVisible) 1 else 0
        componentCount += if (widgetState.isToolbarVisible) 1 else 0

        // Each visible part counts as 88: both give 176, one gives 88, none gives 0.
        return componentCount * 88.0
    }

    fun setTimerState(timerViewState: TimerViewState) {
        timer.setTimerState(timerViewState)
    }

    fun setUserLoginStatus(isLoggedIn: Boolean, isUserSubscriptionValid: Boolean) {
        options.setUserLoginStatus(isLoggedIn, isUserSubscriptionValid)
    }

}
