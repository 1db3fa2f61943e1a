/*
 * A flow collector that takes each emitted value as a timer list, converts it with toAgentContext,
 * and emits the resulting JSON object downstream.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import org.nortador.timers.domain.ExtendedTimer
import org.nortador.timers.domain.toAgentContext

class AgentContextMapCollector<T>(private val downstream: FlowCollector<JsonObject>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Whatever T is, each value must be a List<ExtendedTimer> for this cast and conversion to
        // work.
        downstream.emit((value as List<ExtendedTimer>).toAgentContext())
    }
}
