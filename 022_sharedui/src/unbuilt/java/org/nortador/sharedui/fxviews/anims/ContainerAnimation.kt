/*
 * Slides a node vertically to a target translateY over 200 ms with ease-in and ease-out, using one
 * reusable TranslateTransition that each start call retargets and replays before it runs the
 * optional finish callback.
 */
package org.nortador.sharedui.fxviews.anims

import javafx.animation.Interpolator
import javafx.animation.TranslateTransition
import javafx.scene.Node
import javafx.util.Duration

class ContainerAnimation(private val node: Node) {

    private val positionAnimator: TranslateTransition = TranslateTransition(
            Duration(200.0),
            node).apply {
        setInterpolator(Interpolator.EASE_BOTH)
    }

    fun start(translationY: Double, onFinish: () -> Unit = {}) {
        setAnimators(translationY)
        positionAnimator.apply {
            setOnFinished {
                onFinish()
            }
            playFromStart()
        }
    }

    private fun setAnimators(translationY: Double) {
        with(positionAnimator) {
            stop()
            setOnFinished(null)
            // Starting from the current offset lets an interrupted slide continue from where it
            // stopped instead of jumping.
            fromY = node.translateY
            toY = translationY
        }
    }
}
