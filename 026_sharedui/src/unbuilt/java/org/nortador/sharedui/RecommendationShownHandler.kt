/*
 * Reports that a recommendation was shown by passing the state's transcript to the recommendation
 * events, then notifying the recommendation view model.
 */
package org.nortador.sharedui

import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData

private class RecommendationShownHandler(
    private val app: SoloDesktopApplicationBase,
) {
    operator fun invoke(value: AvatarStateData) {
        app.recommendationEvents.recommendationHasShown(value.baseAvatarStateData.nortadorTranscript)
        app.recommendationViewModel.onRecommendationHasShown()
    }
}
