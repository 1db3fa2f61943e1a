/*
 * Stacks a toolbar pane and a timer pane at the top right of a transparent anchor pane, and shows
 * or hides each through its own show/hide animation. setWidgetState compares the new visibility
 * flags with the last state, starts only the animations that are affected, and then reports a
 * target size computed from the flags. In between, onRecalculateSize reports the measured size. It
 * runs from the animation callbacks and from changes to the toolbar's width. A listener set on the
 * container is passed on to both child panes.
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
import org.nortador.sharedui.res.Dimens
import kotlin.math.max

/**
 * onResizeRequest gets the size measured now, while onContainerSizeChange gets the size derived
 * from a new widget state.
 */
class WidgetContainerPane(
        private val onResizeRequest: (width: Double, height: Double) -> Unit,
        private val onContainerSizeChange: (width: Double, height: Double) -> Unit
) : AnchorPane(), SoloMeasurable {

    /**
     * The setter passes the same object on to the timer and the toolbar, so both panes report to
     * one listener.
     */
    var listener: WidgetListener? = null
        set(value) {
            field = value
            timer.timerListener = value
            options.listener = value
        }

    private val options: ToolbarPane = ToolbarPane()
    private val timer: TimerPane = TimerPane()

    private val optionAnimation = WidgetShowHideAnimation(options) { onRecalculateSize() }

    private val timerAnimation = WidgetShowHideAnimation(timer) { onRecalculateSize() }


    /**
     * Both flags start false, matching the two panes hidden in init, so the first state that shows
     * either pane starts its animation.
     */
    private var lastState = WidgetState(isToolbarVisible = false, isTimerVisible = false)

    init {
        background = Background.EMPTY
        options.isVisible = false
        timer.isVisible = false

        setAnchors(options)
        setAnchors(timer)
        options.widthProperty().addListener { _, _, _ -> onRecalculateSize() }
        children.addAll(options, timer)
    }

    override fun getCalculatedWidth(): Double {
        // Takes the wider child plus a 16 margin, so 64 and 120 give 136. When both children
        // measure 0, the result is 0 and no margin is added.
        val w = max(calculateWidth(options), calculateWidth(timer))
        return if (w != 0.0) w + 16 else 0.0
    }

    override fun getCalculatedHeight(): Double {
        // Adds 16 for each child with a non-zero height, so 64 and 72 give 136 + 32 = 168.
        val componentCount = (if (calculateHeight(options) > 0) 1 else 0) +
                (if (calculateHeight(timer) > 0) 1 else 0)

        val h = calculateHeight(options) + calculateHeight(timer)
        return h + componentCount * 16
    }

    private fun setAnchors(node:Node){
        setTopAnchor(node, 0.0)
        setRightAnchor(node, 16.0 )
    }

    fun setWidgetState(widgetState: WidgetState) {
        var isContainerResize = false

        // The toolbar animation also restarts when only the timer changes, because the toolbar's
        // position depends on whether the timer is visible.
        if (lastState.isToolbarVisible != widgetState.isToolbarVisible ||
                lastState.isTimerVisible != widgetState.isTimerVisible) {
            optionAnimation.start(
                    widgetState.isToolbarVisible,
                    getOptionsPosition(widgetState)
            )
            isContainerResize = true
        }

        if (lastState.isTimerVisible != widgetState.isTimerVisible) {
            timerAnimation.start(
                    widgetState.isTimerVisible,
                    0
            )
            isContainerResize = true
        }

        lastState = widgetState

        if (isContainerResize)
            onContentSizeChanged(widgetState)
    }

    private fun getOptionsPosition(widgetState: WidgetState) =
            if (widgetState.isTimerVisible)
                1
            else
                0

    internal fun onRecalculateSize() {
        onResizeRequest(calculatedWidth, calculatedHeight)
    }

    private fun onContentSizeChanged(widgetState:WidgetState) {
        // The width is measured now, but the height comes from the target flags instead of from
        // measurement.
        onContainerSizeChange(calculatedWidth, calculateHeightFromState(widgetState))
    }
    private fun calculateHeightFromState(widgetState: WidgetState):Double{
        // Each visible pane adds the ring size plus the top spacing, so two visible panes give 2 ×
        // (72 + 16) = 176 and none gives 0.
        val componentCount = (if (widgetState.isTimerVisible) 1 else 0) +
                (if (widgetState.isToolbarVisible) 1 else 0)

        return componentCount * (Dimens.xioBallRingSize + Dimens.topSpacing)

    }

    fun setTimerState(timerViewState: TimerViewState) {
        timer.setTimerState(timerViewState)
    }

    fun setUserLoginStatus(isLoggedIn: Boolean, isUserSubscriptionValid:Boolean) {
        options.setUserLoginStatus(isLoggedIn, isUserSubscriptionValid)
    }

}
