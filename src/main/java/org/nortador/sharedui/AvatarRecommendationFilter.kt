/*
 * Filters avatar state data. It passes a value downstream only when its base state is an avatar
 * recommendation and drops every other value without notice.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData

private data class AvatarRecommendationFilter(private val downstream: FlowCollector<AvatarStateData>) : FlowCollector<AvatarStateData> {
    override suspend fun emit(value: AvatarStateData) {
        // This is a type check, so any AvatarRecommendation passes whatever its contents.
        if (value.baseAvatarStateData.avatarState is BaseAvatarState.AvatarRecommendation) {
            downstream.emit(value)
        }
    }
}
