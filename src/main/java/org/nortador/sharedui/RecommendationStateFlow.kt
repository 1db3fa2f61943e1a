/*
 * Wraps an avatar state flow, routing each upstream collection through an
 * AvatarRecommendationFilterCollector.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData

public class RecommendationStateFlow(
    private val upstream: Flow<AvatarStateData>
) : Flow<AvatarStateData> {
    override suspend fun collect(collector: FlowCollector<AvatarStateData>) {
        // Each collect call gets its own wrapper and its own upstream collection.
        upstream.collect(AvatarRecommendationFilterCollector(collector))
    }
}
