/*
 * Wraps each usage recommendation in a solo event for a downstream collector.
 * RecommendationViewModel passes its flow builder's collector as that downstream, so these events
 * end up in avatarEvents.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation

class RecommendationEventCollector(
    private val downstream: FlowCollector<BaseAvatarEvent>
) : FlowCollector<UsageRecommendation> {

    override suspend fun emit(recommendation: UsageRecommendation) {
        // Only a ClickRecommendation supplies an onClickAction. Every other recommendation type is
        // emitted with a null action.
        downstream.emit(
            SoloAvatarEvent.SoloUsageRecommendationReceived(
                usageRecommendation = recommendation,
                onClickAction = (recommendation as? UsageRecommendation.ClickRecommendation)?.onClick
            )
        )
    }
}
