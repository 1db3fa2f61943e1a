/*
 * Fades the ball in or out on each avatar state change, reusing one FadeTransition. Every play
 * call stops the running fade and drops its finish handler, then starts a new fade from the ball's
 * current opacity, so an interrupted fade carries on from where it stopped. For a fade-in,
 * visibility and the size callback are set before the fade starts; for a fade-out, they wait until
 * it finishes.
 */
package org.nortador.sharedui.fxviews.anims

import javafx.animation.FadeTransition
import javafx.animation.Interpolator
import javafx.util.Duration
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.fxviews.avatar.XioBall

class XioBallAnimation(
    private val xioBall: XioBall,
    private val onSizeUpdateRequest: () -> Unit
) : AvatarAnimation {

    private val ballAlphaAnimator = FadeTransition(Duration(400.0), xioBall).apply {
        interpolator = Interpolator.EASE_BOTH
    }

    override fun play(from: BaseAvatarState, to: BaseAvatarState) {
        if (to is BaseAvatarState.AvatarHidden || to is BaseAvatarState.AvatarRecommendation) {
            clearAnimators()
            setAnimators(false)
            // Hide the ball only once the fade-out has completed
            ballAlphaAnimator.setOnFinished {
                xioBall.isVisible = false
                onSizeUpdateRequest()
            }
            ballAlphaAnimator.playFromStart()
        } else {
            clearAnimators()
            setAnimators(true)
            xioBall.isVisible = true
            onSizeUpdateRequest()
            ballAlphaAnimator.playFromStart()
        }

        xioBall.isRingVisible = to is BaseAvatarState.AvatarIdle || to is BaseAvatarState.AvatarListening
    }

    private fun clearAnimators() {
        // Without this, a later fade-in on the same transition would run the old fade-out handler
        // when it finishes and hide the ball.
        ballAlphaAnimator.setOnFinished {}
        ballAlphaAnimator.stop()
    }

    private fun setAnimators(isVisible: Boolean) {
        ballAlphaAnimator.fromValue = xioBall.opacity
        ballAlphaAnimator.toValue = if (isVisible) 1.0 else 0.0
    }
}
