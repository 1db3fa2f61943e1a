/*
 * Adds one action per timer to a RecommendationsBuilder, using the timer's tag as the
 * recommendation, with every action sharing the same timerAction name.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.serialization.json.buildJsonObject
import org.nortador.agent.RecommendationsBuilder
import org.nortador.desktopapp.log.layout.toJsonElement
import org.nortador.sharedui.viewmodels.usecases.ExtendedTimer

internal class DisambiguateTimersAction(
    val timers: List<ExtendedTimer>,
    val timerAction: String
) {
    suspend operator fun invoke(builder: RecommendationsBuilder) {
        // An empty timers list adds nothing to the builder.
        timers.forEach { timer ->
            val recommendation = timer.tag
            val action = buildJsonObject {
                // The payload holds only the timer's id, under the key timer_id.
                put("timer_id", timer.id.toJsonElement())
            }
            builder.addAction(recommendation, timerAction, action)
        }
    }
}
