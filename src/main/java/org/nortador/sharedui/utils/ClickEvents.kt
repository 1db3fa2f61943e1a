package org.nortador.sharedui.utils

import org.nortador.sharedui.fxviews.ftue.FtuePageId

/**
 * Usage tracking of what the user clicks.
 */
interface ClickEvents {
    fun track(buttonName: String)
    fun trackFtuePageChange(ftuePageId: FtuePageId)
    fun trackFtueRemind(remindMeLater: Boolean)
    fun trackFtueCompleted(completed: Boolean)
}

interface RecommendationEvents {
    fun recommendationHasShown(recommendation: String)
}
