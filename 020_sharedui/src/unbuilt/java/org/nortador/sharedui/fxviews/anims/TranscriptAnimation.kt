/*
 * Slides the response transcript in from the right with a fade when the avatar enters a response,
 * suggestion, disambiguation, error, notification or recommendation state, and slides it out for
 * any other state. Each call stops both transitions, drops any pending hide handler, sets start
 * and end values, then restarts both. The transcript is made visible before showing and invisible
 * only once the 500 ms slide ends on hide, and onSizeUpdateRequest follows each.
 */
package org.nortador.sharedui.fxviews.anims

import javafx.animation.FadeTransition
import javafx.animation.Interpolator
import javafx.animation.TranslateTransition
import javafx.event.EventHandler
import javafx.util.Duration
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.fxviews.avatar.Transcript

class TranscriptAnimation(
    private val transcript: Transcript,
    private val onSizeUpdateRequest: () -> Unit
) : AvatarAnimation {
    private val transcriptPositionAnimator = TranslateTransition(Duration(500.0), transcript).apply { interpolator = Interpolator.EASE_BOTH }
    private val transcriptAlphaAnimator = FadeTransition(Duration(400.0), transcript).apply { interpolator = Interpolator.EASE_BOTH }
    override fun play(from: BaseAvatarState, to: BaseAvatarState) {
        // Only the target state matters, so every transition triggers an animation, and moving
        // between two showing states replays the slide-in.
        if (to is BaseAvatarState.AvatarCloudResponseDisambiguation
            || to is BaseAvatarState.AvatarCloudResponse
            || to is BaseAvatarState.AvatarContextualSuggestion
            || to is BaseAvatarState.AvatarContextualSuggestionDisambiguation
            || to is BaseAvatarState.AvatarErrorResponse
            || to is BaseAvatarState.AvatarCloudNotification
            || to is BaseAvatarState.AvatarRecommendation
        ) {
            play(true)
        } else {
            play(false)
        }
    }

    private fun play(willBeVisible: Boolean) {
        clearTranscriptAnimators()
        setTranscriptAnimators(willBeVisible)

        if (willBeVisible) {
            transcript.isVisible = true
            onSizeUpdateRequest()
        } else if (!willBeVisible) {
            transcriptPositionAnimator.onFinished = EventHandler {
                transcript.isVisible = false
                onSizeUpdateRequest()
            }
        }
        transcriptPositionAnimator.playFromStart()
        transcriptAlphaAnimator.playFromStart()
    }

    private fun clearTranscriptAnimators() {
        // Emptied so that a hide handler left by an interrupted hide cannot fire when the reused
        // transition next finishes.
        transcriptPositionAnimator.onFinished = EventHandler {}
        transcriptPositionAnimator.stop()
        transcriptAlphaAnimator.stop()
    }

    private fun setTranscriptAnimators(isVisible: Boolean) {
        if (isVisible) {
            // A show always starts 200 units to the right, while a hide slides out by the
            // transcript's current width.
            transcriptPositionAnimator.fromX = 200.0
            transcriptPositionAnimator.toX = 0.0
            transcriptAlphaAnimator.fromValue = 0.0
            transcriptAlphaAnimator.toValue = 1.0
        } else if (!isVisible) {
            transcriptPositionAnimator.fromX = 0.0
            transcriptPositionAnimator.toX = transcript.width
            transcriptAlphaAnimator.fromValue = 1.0
            transcriptAlphaAnimator.toValue = 0.0
        }
    }
}
