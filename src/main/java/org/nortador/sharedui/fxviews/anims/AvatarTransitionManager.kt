/*
 * Runs the transcript, ball, user transcript and disambiguation animations together for a change
 * from one avatar state to another. Every resize request they raise goes to one replaceable
 * listener.
 */
package org.nortador.sharedui.fxviews.anims

import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.fxviews.avatar.DisambiguationPane
import org.nortador.sharedui.fxviews.avatar.Transcript
import org.nortador.sharedui.fxviews.avatar.UserTranscript
import org.nortador.sharedui.fxviews.avatar.XioBall

class AvatarTransitionManager(
    private val xioBall: XioBall,
    private val transcript: Transcript,
    private val userTranscript: UserTranscript,
    private val disambiguationPane: DisambiguationPane,
) {

    /**
     * The listener is read at each callback, so it can be set or swapped after the animations
     * exist; while it is null, resize requests are dropped.
     */
    var resizeRequestListener: (() -> Unit)? = null
    /**
     * Each animation is built on the first animate call, not when the manager is constructed.
     */
    private val transcriptAnimation by lazy { TranscriptAnimation(transcript) { resizeRequestListener?.invoke() } }
    private val xioBallAnimation by lazy { XioBallAnimation(xioBall) { resizeRequestListener?.invoke() } }
    private val userTranscriptAnimation by lazy {
        UserTranscriptAnimation(userTranscript, transcript, disambiguationPane) {
            resizeRequestListener?.invoke()
        }
    }
    private val disambiguationAnimation by lazy {
        DisambiguationAnimation(disambiguationPane) { resizeRequestListener?.invoke() }
    }

    /**
     * All four animations receive the same from and to states and are started in this fixed order.
     */
    fun animate(from: BaseAvatarState, to: BaseAvatarState) {
        transcriptAnimation.play(from, to)
        xioBallAnimation.play(from, to)
        userTranscriptAnimation.play(from, to)
        disambiguationAnimation.play(from, to)
    }
}
