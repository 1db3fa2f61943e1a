package org.nortador.sharedui.fxviews.anims

import javafx.animation.Interpolator
import javafx.animation.TranslateTransition
import javafx.scene.Node
import javafx.util.Duration

/**
 * The animation manager class which handles the vertical movement animations of the container view.
 */
class ContainerAnimation(
    private val node: Node
) {
    private val positionAnimator =
        TranslateTransition(Duration(200.0), node).apply {
            interpolator = Interpolator.EASE_BOTH
        }


    /**
     * Starts the container animation.
     */
    fun start(translationY: Double) {
        // Each start runs from the node's current offset, so an interrupted slide carries on
        // without a jump.
        setAnimators(translationY)
        positionAnimator.playFromStart()
    }

    private fun setAnimators(translationY: Double) {
        positionAnimator.stop()
        // A handler set earlier never fires for a stopped run.
        positionAnimator.onFinished = null
        positionAnimator.fromY = node.translateY
        positionAnimator.toY = translationY
    }
}
