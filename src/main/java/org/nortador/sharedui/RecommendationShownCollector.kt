/*
 * Records that a recommendation was shown: hands the avatar state's transcript to
 * recommendationEvents, then notifies the recommendation view model.
 */
package org.nortador.sharedui

import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData

private class RecommendationShownCollector(
    private val owner: SoloDesktopApplicationBase
) {
    suspend operator fun invoke(state: AvatarStateData) {
        //update the recommendation Shown event
        owner.recommendationEvents.recommendationHasShown(state.baseAvatarStateData.nortadorTranscript)
        owner.recommendationViewModel.onRecommendationHasShown()
    }
}
