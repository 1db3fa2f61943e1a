package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendationUseCase

/**
 * ViewModel responsible for managing [UsageRecommendation] logic.
 *
 * It encapsulates the [UsageRecommendationUseCase] and exposes the specialized
 * [avatarEvents] flow which is ready for the UI to consume. It also provides
 * lifecycle methods to trigger recommendations and track their visibility.
 */
class RecommendationViewModel(
    private val usageRecommendationUseCase: UsageRecommendationUseCase,
    viewModelScope: CoroutineScope
) : BaseViewModelImpl(viewModelScope) {

    /**
     * A flow of [BaseAvatarEvent] mapped from usage recommendations.
     */
    val avatarEvents: SharedFlow<BaseAvatarEvent> =
        flow { usageRecommendationUseCase.recommendation.collect(RecommendationEventCollector(this)) }
            .shareIn(viewModelScope, SharingStarted.Eagerly)

    /**
     * Called when the toolbar/avatar is opened.
     * Triggers a fetch of the latest recommendation.
     */
    fun onToolbarOpened() {
        // The fetch runs on viewModelScope, so this returns without waiting for it, and the fetch
        // is cancelled along with that scope.
        viewModelScope.launch {
            usageRecommendationUseCase.fetchRecommendation()
        }
    }

    /**
     * Called when a recommendation has been shown to the user.
     * Marks the recommendation as seen.
     */
    fun onRecommendationHasShown() {
        // Runs directly on the caller's thread, unlike the fetch above, which is launched on the
        // scope.
        usageRecommendationUseCase.recommendationHasSeen()
    }
}
