/*
 * Wraps a downstream collector and passes on only avatar state data whose avatar state is an
 * AvatarRecommendation.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData

private class RecommendationStateFilter(private val downstream: FlowCollector<AvatarStateData>) :
    FlowCollector<AvatarStateData> {
    override suspend fun emit(value: AvatarStateData) {
        // The is check also admits subclasses of AvatarRecommendation; any other value is dropped
        // here, not buffered or passed on later.
        if (value.baseAvatarStateData.avatarState is BaseAvatarState.AvatarRecommendation) {
            downstream.emit(value)
        }
    }
}
