package org.nortador.sharedui.fxviews.anims

import org.nortador.sharedui.avatarmanager.state.BaseAvatarState

/** Animates one avatar view from one avatar state to the next. */
interface AvatarAnimation {
    fun play(from: BaseAvatarState, to: BaseAvatarState)
}
