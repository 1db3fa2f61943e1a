/*
 * A flow that yields only recommendation states from its upstream: each collect starts a fresh
 * upstream collection through a RecommendationFilterCollector wrapping the caller's collector.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData

private class RecommendationFilterFlow(
    private val upstream: Flow<AvatarStateData>,
) : Flow<AvatarStateData> {
    override suspend fun collect(collector: FlowCollector<AvatarStateData>) {
        upstream.collect(RecommendationFilterCollector(collector))
    }
}
