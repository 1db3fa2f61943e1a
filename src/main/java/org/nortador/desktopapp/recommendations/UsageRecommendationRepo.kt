package org.nortador.desktopapp.recommendations

import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation

/**
 * The usage recommendations in turn: the one to show, and the step to the next once it was seen.
 */
interface UsageRecommendationRepo {
    suspend fun fetchNewRecommendation(): UsageRecommendation
    fun usageRecommendationHasSeen()
}
