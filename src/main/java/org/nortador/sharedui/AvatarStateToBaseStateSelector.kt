/*
 * Extracts the base avatar state from full avatar state data, reaching through the base state
 * data.
 */
package org.nortador.sharedui

import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData

private object AvatarStateToBaseStateSelector : (AvatarStateData) -> BaseAvatarState {
    override fun invoke(state: AvatarStateData): BaseAvatarState = state.baseAvatarStateData.avatarState
}
