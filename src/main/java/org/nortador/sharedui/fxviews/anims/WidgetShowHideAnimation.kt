/*
 * Slides a widget pane into a vertical slot from the right with a fade, moves it between slots, or
 * slides and fades it out to the right, calling onSizeUpdateRequest on show or once the hide slide
 * ends.
 */
package org.nortador.sharedui.fxviews.anims

import javafx.animation.FadeTransition
import javafx.animation.Interpolator
import javafx.animation.TranslateTransition
import javafx.event.EventHandler
import javafx.scene.layout.Pane
import javafx.util.Duration

class WidgetShowHideAnimation(
    private val node: Pane,
    private val onSizeUpdateRequest: () -> Unit
) {
    private val positionAnimator = TranslateTransition(Duration(500.0), node).apply { interpolator = Interpolator.EASE_BOTH }
    private val alphaAnimator = FadeTransition(Duration(400.0), node).apply { interpolator = Interpolator.EASE_BOTH }

    fun start(isVisible: Boolean, position: Int) {
        setAnimators(isVisible, position)

        positionAnimator.playFromStart()
        alphaAnimator.playFromStart()

        if (isVisible) {
            node.isVisible = true
            // Clears a hide handler set by an earlier call so that it cannot hide the pane after
            // this show.
            positionAnimator.onFinished = null
            onSizeUpdateRequest()
        } else {
            positionAnimator.onFinished = EventHandler {
                node.isVisible = false
                onSizeUpdateRequest()
            }
        }
    }

    private fun setAnimators(isVisible: Boolean, position: Int) {
        positionAnimator.stop()
        alphaAnimator.stop()

        // Slots are 88 apart after a 16 offset, e.g. position 2 gives a translateY of 192.
        val yPos = position*88.0 + 16.0

        // Only a hidden pane that is becoming visible is first placed in its slot one width to the
        // right. Otherwise X, Y and opacity animate from their current values, so a visible widget
        // just changes slots or resumes an interrupted fade.
        if (!node.isVisible && isVisible) {
            //entering animation
            node.translateY = yPos
            node.translateX = node.width
        }

        positionAnimator.fromY = node.translateY
        positionAnimator.toY = yPos
        positionAnimator.fromX = node.translateX
        positionAnimator.toX = if (isVisible) 0.0 else node.width

        alphaAnimator.fromValue = node.opacity
        alphaAnimator.toValue = if (isVisible) 1.0 else 0.0
    }
}
