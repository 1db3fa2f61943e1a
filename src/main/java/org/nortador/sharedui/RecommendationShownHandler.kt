/*
 * Handles a shown recommendation in a fixed order: it first reports the transcript to the
 * recommendation events, then notifies the recommendation view model.
 */
package org.nortador.sharedui

import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData

internal data class RecommendationShownHandler(private val app: SoloDesktopApplicationBase) : suspend (AvatarStateData) -> Unit {
    override suspend fun invoke(state: AvatarStateData) {
        // The transcript is read from the base state data of the value passed in.
        app.recommendationEvents.recommendationHasShown(state.baseAvatarStateData.nortadorTranscript)
        app.recommendationViewModel.onRecommendationHasShown()
    }
}
