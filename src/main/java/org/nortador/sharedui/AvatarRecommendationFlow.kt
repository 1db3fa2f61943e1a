package org.nortador.sharedui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData

/**
 * Filters avatar state flow to emit only recommendation states.
 *
 * This Flow only emits [AvatarStateData] when the underlying avatar state is
 * [BaseAvatarState.AvatarRecommendation], filtering out all other state types.
 *
 * @param upstream The source avatar state data flow.
 */
internal class AvatarRecommendationFlow(
    private val upstream: Flow<AvatarStateData>,
) : Flow<AvatarStateData> {
    override suspend fun collect(collector: FlowCollector<AvatarStateData>) {
        // The filter wraps the caller's collector, so anything downstream of this flow only ever
        // receives AvatarRecommendation states.
        upstream.collect(AvatarRecommendationFilterCollector(collector))
    }
}
