/*
 * Wraps a downstream collector and drops values in place; AvatarRecommendationFlow installs it so
 * only recommendation states pass.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData

/**
 * Collector that filters out non-recommendation avatar states and forwards the rest downstream.
 */
internal class AvatarRecommendationFilterCollector(
    private val downstream: FlowCollector<AvatarStateData>,
) : FlowCollector<AvatarStateData> {
    override suspend fun emit(value: AvatarStateData) {
        val state = value.baseAvatarStateData.avatarState
        // The type check is on the nested avatar state; any other state is discarded silently, and
        // the downstream never sees it.
        if (state is BaseAvatarState.AvatarRecommendation) {
            downstream.emit(value)
        }
    }
}
