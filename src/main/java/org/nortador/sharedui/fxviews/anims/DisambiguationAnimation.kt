/*
 * Shows or hides the disambiguation pane when the avatar enters or leaves any of the three
 * disambiguation states, sliding the pane vertically by its own height and fading it. play(from,
 * to) ignores transitions that touch none of those states, and the target state decides
 * visibility. The private play stops both transitions, sets fixed endpoints and starts them. On
 * showing, the pane becomes visible and the size update is requested at once; on hiding, both
 * happen when the fade ends.
 */
package org.nortador.sharedui.fxviews.anims

import javafx.animation.FadeTransition
import javafx.animation.Interpolator
import javafx.animation.TranslateTransition
import javafx.event.EventHandler
import javafx.util.Duration
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.fxviews.avatar.DisambiguationPane

internal class DisambiguationAnimation(
    private val disambiguationPane: DisambiguationPane,
    private val onSizeUpdateRequest: () -> Unit
) : AvatarAnimation {
    private val disambiguationYPositionAnimator = TranslateTransition(Duration(500.0), disambiguationPane).apply {
        interpolator = Interpolator.EASE_BOTH
    }

    private val disambiguationAlphaAnimator = FadeTransition(Duration(300.0), disambiguationPane).apply {
        interpolator = Interpolator.EASE_BOTH
    }

    override fun play(from: BaseAvatarState, to: BaseAvatarState) {
        // A move between two states that are both outside the disambiguation set returns here and
        // leaves the pane as it is.
        if (from !is BaseAvatarState.AvatarCloudResponseDisambiguation
            && from !is BaseAvatarState.AvatarContextualSuggestionDisambiguation
            && from !is BaseAvatarState.AvatarLocalDisambiguation
            && to !is BaseAvatarState.AvatarCloudResponseDisambiguation
            && to !is BaseAvatarState.AvatarContextualSuggestionDisambiguation
            && to !is BaseAvatarState.AvatarLocalDisambiguation
        ) return

        val willBeVisible = to is BaseAvatarState.AvatarCloudResponseDisambiguation
                || to is BaseAvatarState.AvatarContextualSuggestionDisambiguation
                || to is BaseAvatarState.AvatarLocalDisambiguation
        play(willBeVisible)
    }

    private fun play(willBeVisible: Boolean) {
        clearAnimators()
        setAnimators(willBeVisible)
        if (willBeVisible) {
            disambiguationPane.isVisible = true
            disambiguationYPositionAnimator.delay = Duration(0.0)
            onSizeUpdateRequest()
        } else {
            // When hiding, the slide starts 100 ms late while the 300 ms fade starts at once, so
            // the pane is mostly faded before it moves.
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
        // The empty handler drops a pending hide callback, so it cannot make the pane invisible
        // when a later fade, such as a show, completes.
        disambiguationAlphaAnimator.onFinished = EventHandler {}
        disambiguationYPositionAnimator.stop()
        disambiguationAlphaAnimator.stop()
    }

    private fun setAnimators(isVisible: Boolean) {
        disambiguationYPositionAnimator.run {
            // Showing slides the pane down from one height above; with a height of 80 it moves
            // from -80 to 0. Hiding reverses this.
            fromY = if (isVisible) -disambiguationPane.height else 0.0
            toY = if (isVisible) 0.0 else -disambiguationPane.height
        }

        disambiguationAlphaAnimator.run {
            fromValue = if (isVisible) 0.0 else 1.0
            toValue = if (isVisible) 1.0 else 0.0
        }
    }


}
