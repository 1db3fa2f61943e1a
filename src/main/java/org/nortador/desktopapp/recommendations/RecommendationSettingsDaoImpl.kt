package org.nortador.desktopapp.recommendations

import org.nortador.desktopapp.storage.UsageRecommendationData
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

class RecommendationSettingsDaoImpl(private val preferencesFileStorage: PreferencesFileStorage) : RecommendationSettingsDao {
    /**
     * Nothing stored yet means no recommendation has been shown.
     */
    override fun get() = preferencesFileStorage.usageRecommendationData ?: UsageRecommendationData(lastShownIdx = 0)

    override fun update(lastShownIdx: Int) = UsageRecommendationData(lastShownIdx).also {
        preferencesFileStorage.usageRecommendationData = it
    }
}
