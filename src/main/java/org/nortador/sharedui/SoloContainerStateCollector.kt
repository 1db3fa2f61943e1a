/*
 * Forwards each avatar state data value to the solo container as a state change.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData

internal data class SoloContainerStateCollector(private val app: SoloDesktopApplicationBase) : FlowCollector<AvatarStateData> {
    /**
     * Every value must be SoloAvatarStateData; if one is not, the cast throws ClassCastException
     * out of emit and collection stops.
     */
    override suspend fun emit(value: AvatarStateData) = app.soloContainer.changeState(value as SoloAvatarStateData)
}
