/*
 * Extracts the base avatar state data from a full avatar state data value, as a plain function
 * object.
 */
package org.nortador.sharedui

import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.BaseAvatarStateData

private object AvatarStateDataToBaseSelector : (AvatarStateData) -> BaseAvatarStateData {
    override fun invoke(state: AvatarStateData): BaseAvatarStateData = state.baseAvatarStateData
}
