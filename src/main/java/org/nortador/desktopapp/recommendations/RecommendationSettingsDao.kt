package org.nortador.desktopapp.recommendations

import org.nortador.desktopapp.storage.UsageRecommendationData

/**
 * Which usage recommendation the user saw last.
 */
interface RecommendationSettingsDao {
    fun get(): UsageRecommendationData
    fun update(lastShownIdx: Int): UsageRecommendationData
}
