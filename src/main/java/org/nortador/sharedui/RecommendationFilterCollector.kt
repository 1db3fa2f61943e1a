/*
 * Passes on only the avatar states whose base state is an AvatarRecommendation and silently drops
 * every other state. RecommendationFilterFlow wraps this around its collector.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData

internal class RecommendationFilterCollector(
    private val downstream: FlowCollector<AvatarStateData>,
) : FlowCollector<AvatarStateData> {
    override suspend fun emit(value: AvatarStateData) {
        if (value.baseAvatarStateData.avatarState is BaseAvatarState.AvatarRecommendation) {
            downstream.emit(value)
        }
    }
}
