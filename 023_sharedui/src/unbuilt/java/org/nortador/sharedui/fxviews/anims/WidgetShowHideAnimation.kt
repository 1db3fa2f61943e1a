/*
 * Slides a pane in from the right while fading it in, or slides it out to the right while fading
 * it out, using two transitions on the same node that play together. Each start stops both
 * transitions and sets their start points from the node's current translation and opacity, so an
 * interrupted run carries on from where it stopped. When showing, the size callback runs at once;
 * when hiding, it runs only after the slide ends.
 */
package org.nortador.sharedui.fxviews.anims

import javafx.animation.FadeTransition
import javafx.animation.Interpolator
import javafx.animation.TranslateTransition
import javafx.event.EventHandler
import javafx.scene.layout.Pane
import javafx.util.Duration

internal class WidgetShowHideAnimation(
    private val node: Pane,
    private val onSizeUpdateRequest: () -> Unit
) {
    private val positionAnimator = TranslateTransition(Duration(500.0), node).apply {
        interpolator = Interpolator.EASE_BOTH
    }

    private val alphaAnimator = FadeTransition(Duration(400.0), node).apply {
        interpolator = Interpolator.EASE_BOTH
    }

    fun start(isVisible: Boolean) {
        setAnimators(isVisible)
        positionAnimator.playFromStart()
        alphaAnimator.playFromStart()
        if (isVisible) {
            node.isVisible = true
            positionAnimator.onFinished = null
            onSizeUpdateRequest()
        } else {
            positionAnimator.onFinished = EventHandler {
                node.isVisible = false
                onSizeUpdateRequest()
            }
        }
    }

    private fun setAnimators(isVisible: Boolean) {
        val yPos = 16.0
        positionAnimator.stop()
        alphaAnimator.stop()

        // A hidden pane that is about to be shown first jumps one full width to the right, at y
        // 16, which is also where both ends of the Y move sit.
        if (!node.isVisible && isVisible) {
            node.run {
                translateY = yPos
                translateX = width
            }

        }
        positionAnimator.run {
            fromY = node.translateY
            toY = yPos
            fromX = node.translateX
            toX = if (isVisible) 0.0 else node.width
        }

        alphaAnimator.run {
            fromValue = node.opacity
            toValue = if (isVisible) 1.0 else 0.0
        }
    }
}
