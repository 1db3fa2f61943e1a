/*
 * Animates the user's transcript bubble in two ways. When a response, error or disambiguation
 * appears, the bubble is pushed down to make room, and it slides back to 0 on returning to the
 * user-transcript state. When the bubble itself appears or disappears, it slides horizontally and
 * fades. Separate transitions drive X and Y on the same node. The push distance is read at call
 * time from the current heights of the cloud transcript and the disambiguation pane.
 */
package org.nortador.sharedui.fxviews.anims

import javafx.animation.FadeTransition
import javafx.animation.Interpolator
import javafx.animation.TranslateTransition
import javafx.event.EventHandler
import javafx.util.Duration
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.fxviews.avatar.DisambiguationPane
import org.nortador.sharedui.fxviews.avatar.Transcript
import org.nortador.sharedui.fxviews.avatar.UserTranscript
import org.nortador.sharedui.logger

internal class UserTranscriptAnimation(
    private val userTranscript: UserTranscript,
    private val cloudTranscript: Transcript,
    private val disambiguation: DisambiguationPane,
    private val onSizeUpdateRequest: () -> Unit
) : AvatarAnimation {
    private val transcriptPositionAnimator = TranslateTransition(Duration(400.0), userTranscript).apply {
        interpolator = Interpolator.EASE_BOTH
    }

    private val transcriptYPositionAnimator = TranslateTransition(Duration(500.0), userTranscript).apply {
        interpolator = Interpolator.EASE_BOTH
    }

    private val transcriptAlphaAnimator = FadeTransition(Duration(400.0), userTranscript).apply {
        interpolator = Interpolator.EASE_BOTH
    }

    override fun play(from: BaseAvatarState, to: BaseAvatarState) {
        logger.debug { "AvatarState from $from to $to" }
        // The branches are tested in order. The first three keep the bubble on screen across moves
        // into or out of the user-transcript state, so they must stay ahead of the general
        // user-transcript branch.
        if (from is BaseAvatarState.AvatarUserTranscript
            && (to is BaseAvatarState.AvatarCloudResponseDisambiguation
                    || to is BaseAvatarState.AvatarLocalDisambiguation)
        ) {
            clearTranscriptAnimators()
            setTranscriptYAnimators(true)
            // The bubble stays visible and is pushed down by 12 plus the disambiguation pane's
            // height, for example 12 + 100 = 112.
            playForCloudResponse(true)
        } else if (from is BaseAvatarState.AvatarUserTranscript
            && (to is BaseAvatarState.AvatarCloudResponse
                    || to is BaseAvatarState.AvatarErrorResponse)
        ) {
            clearTranscriptAnimators()
            setTranscriptYAnimators(false)
            // For a cloud response or an error, the push distance is the cloud transcript's height
            // plus 12.
            playForCloudResponse(true)
        } else if ((from is BaseAvatarState.AvatarCloudResponse
                    || from is BaseAvatarState.AvatarCloudResponseDisambiguation
                    || from is BaseAvatarState.AvatarLocalDisambiguation)
            && to is BaseAvatarState.AvatarUserTranscript
        ) {
            clearTranscriptAnimators()
            setClearYAnimators()
            playForClearAnimation()
        } else if (from is BaseAvatarState.AvatarUserTranscript
            || to is BaseAvatarState.AvatarUserTranscript
        ) {
            // Any other move into the user-transcript state slides the bubble in, and any other
            // move out of it slides the bubble out.
            play(to is BaseAvatarState.AvatarUserTranscript)
        } else if (to is BaseAvatarState.AvatarHidden
            || to is BaseAvatarState.AvatarIdle
            || to is BaseAvatarState.AvatarListening
            || to is BaseAvatarState.AvatarErrorNotification
        ) {
            // The states listed here hide the bubble, and transitions not matched by any branch
            // leave it unchanged.
            clearTranscriptAnimators()
            play(false)
        }
    }

    /**
     * Snaps the bubble back to x 0 and makes it visible, then slides it up to y 0, requesting the
     * size update only after the slide ends.
     */
    private fun playForClearAnimation() {
        userTranscript.run {
            translateX = 0.0
            isVisible = true
        }
        transcriptYPositionAnimator.onFinished = EventHandler { onSizeUpdateRequest() }
        transcriptYPositionAnimator.playFromStart()
    }

    /**
     * Resets X and opacity, in case an earlier slide or fade left them partway, and requests the
     * size update before the push starts.
     */
    private fun playForCloudResponse(willBeVisible: Boolean) {
        if (willBeVisible) {
            userTranscript.run {
                translateX = 0.0
                opacity = 1.0
                isVisible = true
            }
            onSizeUpdateRequest()
            transcriptYPositionAnimator.playFromStart()
        } else {
            play(false)
        }
    }

    private fun play(willBeVisible: Boolean) {
        clearTranscriptAnimators()
        setTranscriptAnimators(willBeVisible)
        if (willBeVisible) {
            userTranscript.isVisible = true
            onSizeUpdateRequest()
        } else {
            // Resetting translateY after the slide means a bubble pushed down for a response
            // reappears at its resting height next time.
            transcriptPositionAnimator.onFinished = EventHandler {
                userTranscript.run {
                    isVisible = false
                    translateY = 0.0
                }
                onSizeUpdateRequest()
            }
        }
        transcriptPositionAnimator.playFromStart()
        transcriptAlphaAnimator.playFromStart()
    }

    private fun clearTranscriptAnimators() {
        // Both position handlers are emptied, so a callback from a superseded run cannot fire when
        // a later run of the same transition finishes.
        transcriptPositionAnimator.onFinished = EventHandler {}
        transcriptYPositionAnimator.onFinished = EventHandler {}
        transcriptYPositionAnimator.stop()
        transcriptPositionAnimator.stop()
        transcriptAlphaAnimator.stop()
    }

    private fun setTranscriptYAnimators(isForDisambiguation: Boolean) {
        transcriptYPositionAnimator.run {
            fromY = userTranscript.translateY
            toY = if (isForDisambiguation) 12.0 + disambiguation.height else cloudTranscript.height + 12.0
        }
    }

    private fun setClearYAnimators() {
        transcriptYPositionAnimator.run {
            fromY = userTranscript.translateY
            toY = 0.0
        }
    }

    private fun setTranscriptAnimators(isVisible: Boolean) {
        if (isVisible) {
            transcriptPositionAnimator.run {
                fromX = 200.0
                toX = 0.0
            }
            transcriptAlphaAnimator.run {
                fromValue = 0.0
                toValue = 1.0
            }
        } else {
            transcriptPositionAnimator.run {
                fromX = 0.0
                toX = userTranscript.width
            }
            transcriptAlphaAnimator.run {
                fromValue = 1.0
                toValue = 0.0
            }
        }
    }


}
