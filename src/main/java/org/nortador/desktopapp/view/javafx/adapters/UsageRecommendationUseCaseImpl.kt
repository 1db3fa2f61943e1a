/*
 * Exposes usage recommendations as a SharedFlow. fetchRecommendation asks the repository for a new
 * one and emits it, and recommendationHasSeen passes the seen mark straight to the repository. The
 * flow has no replay or buffer, so emit suspends until current collectors take the value. With no
 * collectors the value is dropped, and a later subscriber never sees it.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import org.nortador.desktopapp.recommendations.UsageRecommendationRepo
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendationUseCase

class UsageRecommendationUseCaseImpl(
    private val usageRecommendationRepository: UsageRecommendationRepo,
) : UsageRecommendationUseCase {
    private val _recommendation = MutableSharedFlow<UsageRecommendation>()
    override val recommendation: SharedFlow<UsageRecommendation> = _recommendation

    override suspend fun fetchRecommendation() {
        _recommendation.emit(usageRecommendationRepository.fetchNewRecommendation())
    }

    override fun recommendationHasSeen() {
        usageRecommendationRepository.usageRecommendationHasSeen()
    }
}
