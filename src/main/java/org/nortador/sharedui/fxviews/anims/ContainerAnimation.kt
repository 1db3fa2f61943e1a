/*
 * Moves a node vertically to a target over 200 ms, starting from its current translateY.
 * setAnimators stops the running move and clears its handler before start installs the new
 * onFinish, so a superseded move never calls its callback.
 */
package org.nortador.sharedui.fxviews.anims

import javafx.animation.Interpolator
import javafx.animation.TranslateTransition
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.util.Duration

internal class ContainerAnimation(private val node: Node) {
    private val positionAnimator = TranslateTransition(Duration(200.0), node).apply {
        interpolator = Interpolator.EASE_BOTH
    }

    fun start(translationY: Double, onFinish: () -> Unit = {}) {
        setAnimators(translationY)
        positionAnimator.onFinished = EventHandler { onFinish() }
        positionAnimator.playFromStart()
    }

    private fun setAnimators(translationY: Double) {
        positionAnimator.run {
            stop()
            onFinished = null
            fromY = node.translateY
            toY = translationY
        }

    }

}
