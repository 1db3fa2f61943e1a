/*
 * When invoked with avatar state data, it reports that a recommendation was shown, in two steps.
 */
package org.nortador.sharedui

import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData

private class RecommendationShownHandler(private val application: SoloDesktopApplicationBase) {
    /**
     * Written as suspend operator invoke, so callers write handler(state); the transcript goes to
     * recommendationEvents first, then the view model is told.
     */
    suspend operator fun invoke(state: AvatarStateData) {
        application.recommendationEvents.recommendationHasShown(state.baseAvatarStateData.nortadorTranscript)
        application.recommendationViewModel.onRecommendationHasShown()
    }
}
