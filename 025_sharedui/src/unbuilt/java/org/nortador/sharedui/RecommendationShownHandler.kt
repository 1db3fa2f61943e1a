package org.nortador.sharedui

import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData

/**
 * Handles recommendation avatar state shown events.
 *
 * When an avatar recommendation state is displayed, this handler:
 * 1. Notifies the RecommendationEvents that the recommendation has been shown
 * 2. Notifies the RecommendationViewModel that the recommendation has been shown
 *
 * @param app The desktop application providing event access.
 */
internal class RecommendationShownHandler(
    private val app: SoloDesktopApplicationBase,
) {
    suspend fun handle(value: AvatarStateData) {
        // Recommendation events get the transcript first. The view model is notified only after
        // that call returns, and not at all if it throws.
        app.recommendationEvents.recommendationHasShown(
            value.baseAvatarStateData.nortadorTranscript
        )
        app.recommendationViewModel.onRecommendationHasShown()
    }
}
