/*
 * Maps avatar state data to its inner avatar state, read from baseAvatarStateData; being a
 * singleton function object, it needs no instance.
 */
package org.nortador.sharedui

import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData

private object AvatarStateSelector : (AvatarStateData) -> BaseAvatarState {
    override fun invoke(data: AvatarStateData): BaseAvatarState {
        return data.baseAvatarStateData.avatarState
    }
}
