/*
 * Serializable holder for one integer, lastShownIdx, whose serializer kotlinx.serialization
 * generates.
 */
package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable

@Serializable
data class UsageRecommendationData(
    val lastShownIdx: Int,
)
