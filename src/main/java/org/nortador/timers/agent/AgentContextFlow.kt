/*
 * Adapts any flow into a flow of JSON objects by giving the wrapped flow a collector that converts
 * each emitted value.
 */
package org.nortador.timers.agent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

class AgentContextFlow<T>(private val wrapped: Flow<T>) : Flow<JsonObject> {
    override suspend fun collect(collector: FlowCollector<JsonObject>) {
        wrapped.collect(AgentContextFlowCollector(collector))
    }
}
