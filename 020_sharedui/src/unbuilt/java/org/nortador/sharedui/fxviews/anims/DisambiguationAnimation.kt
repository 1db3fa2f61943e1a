/*
 * Shows and hides the disambiguation pane by sliding it vertically and fading it, driven by the
 * avatar state changes passed to play(from, to). Each run stops both transitions, drops any
 * pending hide handler, recomputes start and end values from the pane's current height, then
 * restarts both. onSizeUpdateRequest is called as soon as the pane is shown and, when hiding, only
 * after the fade ends.
 */
package org.nortador.sharedui.fxviews.anims

import javafx.animation.FadeTransition
import javafx.animation.Interpolator
import javafx.animation.TranslateTransition
import javafx.event.EventHandler
import javafx.util.Duration
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.fxviews.avatar.DisambiguationPane

class DisambiguationAnimation(
    private val disambiguationPane: DisambiguationPane,
    private val onSizeUpdateRequest: () -> Unit
) : AvatarAnimation {
    private val disambiguationYPositionAnimator = TranslateTransition(Duration(500.0), disambiguationPane).apply { interpolator = Interpolator.EASE_BOTH }
    private val disambiguationAlphaAnimator = FadeTransition(Duration(300.0), disambiguationPane).apply { interpolator = Interpolator.EASE_BOTH }

    override fun play(from: BaseAvatarState, to: BaseAvatarState) {
        // Acts only when either side is a disambiguation state, and the target decides between
        // show and hide, so moving between the two disambiguation states replays the show
        // animation.
        if (from is BaseAvatarState.AvatarCloudResponseDisambiguation || from is BaseAvatarState.AvatarContextualSuggestionDisambiguation ||
            to is BaseAvatarState.AvatarCloudResponseDisambiguation || to is BaseAvatarState.AvatarContextualSuggestionDisambiguation) {
            this.play(to is BaseAvatarState.AvatarCloudResponseDisambiguation || to is BaseAvatarState.AvatarContextualSuggestionDisambiguation)
        }
    }

    private fun play(willBeVisible: Boolean) {
        clearAnimators()
        setAnimators(willBeVisible)

        if (willBeVisible) {
            disambiguationPane.isVisible = true
            disambiguationYPositionAnimator.delay = Duration(0.0)
            onSizeUpdateRequest()
        } else if (!willBeVisible) {
            // The 100 ms delay lets the 300 ms fade lead the slide, and the pane is made invisible
            // when the fade ends, while the slide is still running.
            disambiguationYPositionAnimator.delay = Duration(100.0)
            disambiguationAlphaAnimator.onFinished = EventHandler {
                disambiguationPane.isVisible = false
                onSizeUpdateRequest()
            }
        }
        disambiguationAlphaAnimator.playFromStart()
        disambiguationYPositionAnimator.playFromStart()
    }

    private fun clearAnimators() {
        // The handler is replaced because the same transition is reused, and a leftover hide
        // handler would otherwise hide the pane when a later show finishes.
        disambiguationAlphaAnimator.onFinished = EventHandler {}
        disambiguationYPositionAnimator.stop()
        disambiguationAlphaAnimator.stop()
    }

    private fun setAnimators(isVisible: Boolean) {
        // Uses the pane's current height, e.g. a height of 80 slides from -80 to 0 on show and
        // from 0 to -80 on hide.
        disambiguationYPositionAnimator.fromY = if (isVisible) -disambiguationPane.height else 0.0
        disambiguationYPositionAnimator.toY = if (isVisible) 0.0 else -disambiguationPane.height

        disambiguationAlphaAnimator.fromValue = if (isVisible) 0.0 else 1.0
        disambiguationAlphaAnimator.toValue = if (isVisible) 1.0 else 0.0
    }

}
