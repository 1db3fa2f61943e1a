/*
 * Adds one recommendation per timer, each under that timer's tag and the shared action name.
 */
package org.nortador.timers.agent

import kotlinx.serialization.json.JsonObject
import org.nortador.agent.RecommendationsBuilder
import org.nortador.timers.agent.ExtendedTimersAgent.SetTimerParams
import org.nortador.timers.domain.ExtendedTimer

internal fun RecommendationsBuilder.disambiguateTimers(
    timers: List<ExtendedTimer>,
    action: String,
    actionParams: (timer: ExtendedTimer, params: SetTimerParams) -> JsonObject,
    params: SetTimerParams,
) {
    // Each action's parameters come from actionParams applied to this timer and the shared params.
    // An empty list adds no actions.
    timers.forEach { timer ->

        addAction(
            timer.tag,
            action,
            actionParams(
                timer,
                params
            ),
        )
    }
}
