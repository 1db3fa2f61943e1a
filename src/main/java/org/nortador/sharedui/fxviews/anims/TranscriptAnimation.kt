/*
 * Slides the cloud transcript in from the right with a fade when the avatar enters any of eight
 * response, suggestion, notification or disambiguation states, and slides it out to the right for
 * any other target. Every call runs an animation, so a move between two showing states replays the
 * entrance from the start. Showing makes the transcript visible and requests a size update at
 * once, while hiding waits until the slide finishes to do both.
 */
package org.nortador.sharedui.fxviews.anims

import javafx.animation.FadeTransition
import javafx.animation.Interpolator
import javafx.animation.TranslateTransition
import javafx.event.EventHandler
import javafx.util.Duration
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.fxviews.avatar.Transcript

internal class TranscriptAnimation(
    private val transcript: Transcript,
    private val onSizeUpdateRequest: () -> Unit
) : AvatarAnimation {
    private val transcriptPositionAnimator = TranslateTransition(Duration(500.0), transcript).apply {
        interpolator = Interpolator.EASE_BOTH
    }

    private val transcriptAlphaAnimator = FadeTransition(Duration(400.0), transcript).apply {
        interpolator = Interpolator.EASE_BOTH
    }

    override fun play(from: BaseAvatarState, to: BaseAvatarState) {
        // Only the target state is checked, and the source state is ignored.
        if (to !is BaseAvatarState.AvatarCloudResponseDisambiguation
            && to !is BaseAvatarState.AvatarCloudResponse
            && to !is BaseAvatarState.AvatarContextualSuggestion
            && to !is BaseAvatarState.AvatarContextualSuggestionDisambiguation
            && to !is BaseAvatarState.AvatarLocalDisambiguation
            && to !is BaseAvatarState.AvatarErrorResponse
            && to !is BaseAvatarState.AvatarCloudNotification
            && to !is BaseAvatarState.AvatarRecommendation
        ) {
            play(false)
        } else {
            play(true)
        }
    }

    private fun play(willBeVisible: Boolean) {
        clearTranscriptAnimators()
        setTranscriptAnimators(willBeVisible)
        if (willBeVisible) {
            transcript.isVisible = true
            onSizeUpdateRequest()
        } else {
            transcriptPositionAnimator.onFinished = EventHandler {
                transcript.isVisible = false
                onSizeUpdateRequest()
            }
        }
        transcriptPositionAnimator.playFromStart()
        transcriptAlphaAnimator.playFromStart()
    }

    private fun clearTranscriptAnimators() {
        // The empty handler discards a hide callback from an earlier call, so that callback cannot
        // hide the transcript when a later show's slide completes.
        transcriptPositionAnimator.onFinished = EventHandler {}
        transcriptPositionAnimator.stop()
        transcriptAlphaAnimator.stop()
    }

    private fun setTranscriptAnimators(isVisible: Boolean) {
        if (isVisible) {
            transcriptPositionAnimator.run {
                // Entry always starts a fixed 200 units to the right, while exit moves a full
                // width, for example 300 for a transcript 300 wide.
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
                toX = transcript.width
            }
            transcriptAlphaAnimator.run {
                fromValue = 1.0
                toValue = 0.0
            }
        }
    }


}
