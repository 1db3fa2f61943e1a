/*
 * Turns each emitted value into agent-context JSON before passing it on. The value is cast
 * unchecked to a list of ExtendedTimer, so a non-list value fails at the cast.
 */
package org.nortador.timers.agent

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import org.nortador.timers.domain.ExtendedTimer
import org.nortador.timers.domain.toAgentContext

class AgentContextFlowCollector<T>(private val wrapped: FlowCollector<JsonObject>) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        wrapped.emit((value as List<ExtendedTimer>).toAgentContext())
    }
}
