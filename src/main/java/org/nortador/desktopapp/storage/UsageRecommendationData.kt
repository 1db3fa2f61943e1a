/*
 * Serializable data holder for one integer, the last shown index.
 */
package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable

@Serializable
data class UsageRecommendationData(val lastShownIdx: Int)
