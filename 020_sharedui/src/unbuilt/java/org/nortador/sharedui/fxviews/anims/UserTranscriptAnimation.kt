/*
 * Animates the user's own transcript through avatar state changes. It slides and fades the
 * transcript in or out horizontally, shifts it down by the height of the cloud transcript or
 * disambiguation pane plus 12 when a response arrives, and moves it back up when the user speaks
 * again. Three transitions share the node: horizontal translate (400 ms), vertical translate (500
 * ms) and fade (400 ms). Every animating path stops all three and empties their finish handlers
 * before setting new values.
 */
package org.nortador.sharedui.fxviews.anims

import javafx.animation.FadeTransition
import javafx.animation.Interpolator
import javafx.animation.TranslateTransition
import javafx.event.EventHandler
import javafx.util.Duration
import org.nortador.sharedui.logger
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.fxviews.avatar.DisambiguationPane
import org.nortador.sharedui.fxviews.avatar.Transcript
import org.nortador.sharedui.fxviews.avatar.UserTranscript

@Suppress("ObjectPropertyName")
class UserTranscriptAnimation(
    private val userTranscript: UserTranscript,
    private val cloudTranscript: Transcript,
    private val disambiguation: DisambiguationPane,
    private val onSizeUpdateRequest: () -> Unit
) : AvatarAnimation {
    private val transcriptPositionAnimator = TranslateTransition(Duration(400.0), userTranscript).apply { interpolator = Interpolator.EASE_BOTH }
    private val transcriptYPositionAnimator = TranslateTransition(Duration(500.0), userTranscript).apply { interpolator = Interpolator.EASE_BOTH }
    private val transcriptAlphaAnimator = FadeTransition(Duration(400.0), userTranscript).apply { interpolator = Interpolator.EASE_BOTH }

    override fun play(from: BaseAvatarState, to: BaseAvatarState) {
        logger.debug { "AvatarState from $from to $to" }
        when {
            // Branches are tried in order and the first match wins: the three specific pairs, then
            // any other move into or out of AvatarUserTranscript, then the listed hiding states.
            // Any other pair leaves the transcript as it is.
            from is BaseAvatarState.AvatarUserTranscript && to is BaseAvatarState.AvatarCloudResponseDisambiguation -> {
                clearTranscriptAnimators()
                setTranscriptYAnimators(true)
                playForCloudResponse(true)
            }
            from is BaseAvatarState.AvatarUserTranscript && (to is BaseAvatarState.AvatarCloudResponse || to is BaseAvatarState.AvatarErrorResponse ) -> {
                clearTranscriptAnimators()
                setTranscriptYAnimators(false)
                playForCloudResponse(true)
            }
            (from is BaseAvatarState.AvatarCloudResponse || from is BaseAvatarState.AvatarCloudResponseDisambiguation) && to is BaseAvatarState.AvatarUserTranscript -> {
                clearTranscriptAnimators()
                setClearYAnimators()
                playForClearAnimation()
            }
            from is BaseAvatarState.AvatarUserTranscript || to is BaseAvatarState.AvatarUserTranscript -> {
                // Reached only by pairs not caught above, e.g. AvatarUserTranscript to AvatarIdle
                // hides the transcript and AvatarIdle to AvatarUserTranscript shows it.
                play(to is BaseAvatarState.AvatarUserTranscript)
            }
            to is BaseAvatarState.AvatarHidden || to is BaseAvatarState.AvatarIdle || to is BaseAvatarState.AvatarListening || to is BaseAvatarState.AvatarErrorNotification -> {
                clearTranscriptAnimators()
                play(false)
            }
        }
    }

    private fun playForClearAnimation() {
        // X is snapped back to zero but opacity is left unchanged, and the size update waits until
        // the slide back to 0 finishes.
        userTranscript.translateX = 0.0
        userTranscript.isVisible = true
        transcriptYPositionAnimator.onFinished = EventHandler {
            onSizeUpdateRequest()
        }
        transcriptYPositionAnimator.playFromStart()
    }

    private fun playForCloudResponse(willBeVisible: Boolean) {
        if (willBeVisible) {
            // Position and opacity are snapped to fully shown so that only the vertical shift
            // animates, and the size update is requested before the shift starts.
            userTranscript.translateX = 0.0
            userTranscript.opacity = 1.0
            userTranscript.isVisible = true
            onSizeUpdateRequest()
            transcriptYPositionAnimator.playFromStart()
        } else if (!willBeVisible) {
            play(false)
        }
    }

    private fun play(willBeVisible: Boolean) {
        clearTranscriptAnimators()
        setTranscriptAnimators(willBeVisible)

        if (willBeVisible) {
            userTranscript.isVisible = true
            onSizeUpdateRequest()
        } else if (!willBeVisible) {
            transcriptPositionAnimator.onFinished = EventHandler {
                userTranscript.isVisible = false
                // translateY is reset after hiding so the next show starts unshifted rather than
                // at the offset left by a cloud response.
                userTranscript.translateY = 0.0
                onSizeUpdateRequest()
            }
        }
        transcriptPositionAnimator.playFromStart()
        transcriptAlphaAnimator.playFromStart()
    }

    private fun clearTranscriptAnimators() {
        // Both handlers are emptied because the transitions are reused, so a stale hide or
        // size-update handler cannot run when a later playFromStart completes.
        transcriptPositionAnimator.onFinished = EventHandler {}
        transcriptYPositionAnimator.onFinished = EventHandler {}

        transcriptYPositionAnimator.stop()
        transcriptPositionAnimator.stop()
        transcriptAlphaAnimator.stop()
    }

    private fun setTranscriptYAnimators(isForDisambiguation: Boolean) {
        with(transcriptYPositionAnimator) {
            // Starts from the current offset so an interrupted shift continues, e.g. a
            // disambiguation pane 60 high gives toY 72, which is a 12 gap plus its height.
            fromY = userTranscript.translateY
            toY = if (isForDisambiguation) {
                12.0 + disambiguation.height
            } else {
                12.0 + cloudTranscript.height
            }
        }
    }

    private fun setClearYAnimators() {
        with(transcriptYPositionAnimator) {
            fromY = userTranscript.translateY
            toY = 0.0
        }
    }

    private fun setTranscriptAnimators(isVisible: Boolean) {
        if (isVisible) {
            transcriptPositionAnimator.fromX = 200.0
            transcriptPositionAnimator.toX = 0.0
            transcriptAlphaAnimator.fromValue = 0.0
            transcriptAlphaAnimator.toValue = 1.0
        } else if (!isVisible) {
            transcriptPositionAnimator.fromX = 0.0
            transcriptPositionAnimator.toX = userTranscript.width
            transcriptAlphaAnimator.fromValue = 1.0
            transcriptAlphaAnimator.toValue = 0.0
        }
    }
}
